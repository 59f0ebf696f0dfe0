/*
 * Draws a battleship board in Compose, with a letter header and a number column around a square
 * grid. Each cell's width is the available width, less the label column, divided by LADO. Inside
 * the grid, layers are stacked in a fixed order: cell backgrounds, hulls, hit and miss markers,
 * the placement ghost, the pulsing ring on the last shot and the aim frame. Each layer is placed
 * by offsetting whole multiples of the cell size from the grid's top-left corner. Taps are turned
 * into an index through idx by dividing the touch offset by the measured cell width, and a
 * separate strip draws each piece as small segments that get crossed out when sunk.
 */
package com.dorvoto.juegos.batallanaval

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dorvoto.juegos.diseno.E
import com.dorvoto.juegos.diseno.LocalExtra
import com.dorvoto.juegos.diseno.Regla

// HUECO es el aire entre casillas (vía `padding`).
private const val HUECO = 1.5f

/**
 * Tablero 10x10 genérico:
 *  - cada casilla la pinta el llamador via [pintaDe],
 *  - [barcosVisibles] dibuja los cascos; un casco se pinta hundido cuando todas sus
 *    casillas están en [barcosHundidos],
 *  - [fantasma] es la previsualización al colocar (verde si válido, rojo si no),
 *  - [apuntada] lleva la mira; [ultimo] el aro que late (disparo más reciente),
 *  - [alTocar] nulo desactiva los toques.
 */
@Composable
fun Tablero(
    pintaDe: (Int) -> Pinta,
    modifier: Modifier = Modifier,
    barcosVisibles: List<Barco> = emptyList(),
    barcosHundidos: Set<Int> = emptySet(),
    apuntada: Int? = null,
    ultimo: Int? = null,
    fantasma: Barco? = null,
    fantasmaValido: Boolean = true,
    alTocar: ((Int) -> Unit)? = null,
) {
    // Width reserved for the row numbers; the header row starts with a spacer of the same width so
    // the letters line up over the grid columns.
    val labelW = 16.dp
    val ext = LocalExtra.current
    BoxWithConstraints(modifier.fillMaxWidth()) {
        // The grid takes whatever width is left, so cells scale with the parent; for example,
        // 336dp of width with LADO at 10 gives a 320dp grid and 32dp cells.
        val gridW = maxWidth - labelW
        val cell = gridW / LADO

        Column {
            Row {
                Spacer(Modifier.width(labelW))
                // Adding the column index to 'A' yields consecutive letters, so column 0 is
                // labelled A and column 2 is labelled C.
                repeat(LADO) { c ->
                    Box(Modifier.width(cell), contentAlignment = Alignment.Center) {
                        Text(('A' + c).toString(), color = ext.tenue, style = Regla)
                    }
                }
            }
            Row(verticalAlignment = Alignment.Top) {
                Column {
                    // Números de fila.
                    repeat(LADO) { r ->
                        Box(Modifier.width(labelW).height(cell), contentAlignment = Alignment.Center) {
                            // Rows are labelled from 1, so row index 0 shows "1".
                            Text((r + 1).toString(), color = ext.tenue, style = Regla)
                        }
                    }
                }
                // Los toques solo se detectan si hay alTocar.
                val tapMod = if (alTocar == null) {
                    Modifier
                } else {
                    // Keying pointerInput on alTocar restarts the gesture coroutine whenever a new
                    // callback instance arrives, so taps always reach the latest lambda.
                    Modifier.pointerInput(alTocar) { detectarCasilla(LADO, alTocar) }
                }
                // The box is gridW square, and every overlay below is offset from its top-left
                // corner; later children draw on top of earlier ones. The tap detector measures
                // this box, so its width is what gets divided into cells.
                Box(Modifier.size(gridW).then(tapMod)) {
                    // pintaDe is called once per cell here and again in the marker pass, so it
                    // runs twice per cell on every composition.
                    Column { repeat(LADO) { r -> Row { repeat(LADO) { c -> Casilla(pintaDe(idx(c, r)), cell) } } } }

                    // Cascos encima de las casillas.
                    barcosVisibles.forEach { barco ->
                        val hundido = barco.casillas.all { it in barcosHundidos }
                        Casco(barco, cell, hundido)
                    }

                    // Marcadores encima de los cascos.
                    Column { repeat(LADO) { r -> Row { repeat(LADO) { c -> Marcador(pintaDe(idx(c, r)), cell) } } } }

                    // Ghost, last-shot ring and aim frame are emitted in this order, so the aim
                    // frame ends up topmost.
                    fantasma?.let { Fantasma(it, cell, fantasmaValido) }
                    ultimo?.let { AroDelUltimo(it, cell) }
                    apuntada?.let { Mira(it, cell) }
                }
            }
        }
    }
}

@Composable
private fun Casilla(pinta: Pinta, lado: Dp) {
    val ext = LocalExtra.current
    val color = when (pinta) {
        Pinta.MAR -> ext.mar
        Pinta.AGUA -> ext.agua
        // Fondo de mar; el golpe lo marca Marcador.
        Pinta.TOCADO -> ext.mar
        Pinta.HUNDIDO -> ext.hundido
    }
    // El hundido ocupa la casilla entera, sin hueco ni esquinas redondeadas.
    val pad = if (pinta == Pinta.HUNDIDO) 0.dp else HUECO.dp
    val radio = if (pinta == Pinta.HUNDIDO) 0.dp else 3.dp
    // Padding comes before background, so the coloured area is inset by HUECO on each side and the
    // gap shows whatever lies behind the grid.
    Box(Modifier.size(lado).padding(pad).background(color, RoundedCornerShape(radio)))
}

@Composable
private fun Marcador(pinta: Pinta, lado: Dp) {
    val ext = LocalExtra.current
    Box(Modifier.size(lado), contentAlignment = Alignment.Center) {
        when (pinta) {
            // A hit is a filled circle at 62% of the cell with a white cross at 34% centred inside
            // it.
            Pinta.TOCADO -> Box(
                Modifier.size(lado * 0.62f).drawBehind {
                    drawCircle(ext.tocado, radius = size.minDimension / 2f)
                },
                contentAlignment = Alignment.Center,
            ) { Aspa(lado * 0.34f, Color.White.copy(alpha = 0.95f)) }
            // Sunk cells already have the sunk background from Casilla, so only a larger cross is
            // added.
            Pinta.HUNDIDO -> Aspa(lado * 0.40f, Color.White.copy(alpha = 0.9f))
            Pinta.AGUA -> Box(
                // Agua: aro tenue.
                Modifier.size(lado * 0.42f).drawBehind {
                    drawCircle(
                        color = ext.tenue.copy(alpha = 0.75f),
                        radius = size.minDimension / 2f,
                        style = Stroke(width = size.minDimension * 0.16f),
                    )
                }
            )
            // Open sea gets no marker at all.
            Pinta.MAR -> Unit
        }
    }
}

@Composable
private fun Aspa(tamano: Dp, color: Color) {
    Box(Modifier.size(tamano).drawBehind {
        // The stroke width is 22% of the smaller side, and the two lines run corner to corner to
        // form an X.
        val s = size.minDimension * 0.22f
        drawLine(color, Offset(0f, 0f), Offset(size.width, size.height), strokeWidth = s)
        drawLine(color, Offset(size.width, 0f), Offset(0f, size.height), strokeWidth = s)
    })
}

@Composable
private fun Casco(barco: Barco, casilla: Dp, hundido: Boolean) {
    val ext = LocalExtra.current
    // The long side is the cell size times the piece length along the ship's orientation; for
    // example, a horizontal piece of length 4 with 32dp cells measures 128 by 32dp.
    val w = if (barco.horizontal) casilla * barco.pieza.largo else casilla
    val h = if (barco.horizontal) casilla else casilla * barco.pieza.largo
    val radio = casilla / 3
    // Offset is applied before size, and padding after it, so the visible hull sits HUECO inside
    // the outer edges of its cells. Clip, background and border share the same radius, so the fill
    // and the rim follow one outline.
    Box(
        // El casco se encoge HUECO dentro de sus casillas.
        Modifier
            .offset(casilla * barco.col, casilla * barco.fil)
            .size(w, h)
            .padding(HUECO.dp)
            .clip(RoundedCornerShape(radio))
            .background(if (hundido) ext.hundido else ext.casco)
            // Filete en los cuatro lados, más grueso en el hundido.
            .border(
                width = if (hundido) 2.dp else 1.dp,
                color = if (hundido) Color.White.copy(alpha = 0.35f) else Color.White.copy(alpha = 0.28f),
                shape = RoundedCornerShape(radio),
            ),
    )
}

@Composable
private fun Fantasma(barco: Barco, casilla: Dp, valido: Boolean) {
    val ext = LocalExtra.current
    // A valid placement uses the extra palette's bien colour; an invalid one falls back to the
    // theme's error colour.
    val color = if (valido) ext.bien else MaterialTheme.colorScheme.error
    val radio = casilla / 3
    // Uses the same geometry as Casco but fills with a 35% translucent colour under a solid 2dp
    // border, so the cells beneath stay visible while positioning.
    Box(
        Modifier
            .offset(casilla * barco.col, casilla * barco.fil)
            .size(if (barco.horizontal) casilla * barco.pieza.largo else casilla,
                if (barco.horizontal) casilla else casilla * barco.pieza.largo)
            .padding(HUECO.dp)
            .background(color.copy(alpha = 0.35f), RoundedCornerShape(radio))
            .border(2.dp, color, RoundedCornerShape(radio)),
    )
}

/**
 * Aro que late sobre la casilla del último disparo.
 */
@Composable
private fun AroDelUltimo(i: Int, casilla: Dp) {
    val transicion = rememberInfiniteTransition(label = "ultimo")
    // Opacity swings from 0.95 to 0.35 over 900ms and back, repeating for as long as the ring
    // stays composed.
    val alfa by transicion.animateFloat(
        initialValue = 0.95f,
        targetValue = 0.35f,
        animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse),
        label = "opacidad",
    )
    // The index is split into column and row with colDe and filDe and scaled by the cell size to
    // position the square.
    Box(
        Modifier
            .offset(casilla * colDe(i), casilla * filDe(i))
            .size(casilla)
            // Sin relleno: la celda sigue visible bajo el aro.
            .padding(0.5.dp)
            .border(2.dp, Color.White.copy(alpha = alfa), RoundedCornerShape(4.dp)),
    )
}

/** Mira sobre la casilla apuntada. */
@Composable
private fun Mira(i: Int, casilla: Dp) {
    // A 2.5dp frame in the theme's primary colour, inset 1dp so it stays inside the cell edges.
    Box(
        Modifier.offset(casilla * colDe(i), casilla * filDe(i)).size(casilla).padding(1.dp)
            .border(2.5.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(4.dp)),
    )
}

/**
 * Detecta un tap dentro del tablero y resuelve la celda (0..[lado]-1 por eje).
 */
internal suspend fun PointerInputScope.detectarCasilla(lado: Int, alTocar: (Int) -> Unit) {
    detectTapGestures { offset ->
        val celda = size.width.toFloat() / lado
        // Clamping keeps taps on the far edge inside the board, since an x equal to the width
        // would otherwise give lado.
        val c = (offset.x / celda).toInt().coerceIn(0, lado - 1)
        val f = (offset.y / celda).toInt().coerceIn(0, lado - 1)
        alTocar(idx(c, f))
    }
}

/**
 * Fila compacta con una miniatura por pieza; cada sección de la miniatura es una
 * casilla de la pieza y las piezas hundidas llevan un aspa en cada sección.
 */
@Composable
fun TiraDeFlota(piezas: List<Pieza>, hundidas: Set<Int>, modifier: Modifier = Modifier) {
    val ext = LocalExtra.current
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        piezas.forEach { pieza ->
            val caida = pieza.id in hundidas
            Row(Modifier.padding(end = E.sm), verticalAlignment = Alignment.CenterVertically) {
                // Una sección por casilla de la pieza.
                for (i in 0 until pieza.largo) {
                    Box(
                        Modifier
                            .padding(end = if (i == pieza.largo - 1) 0.dp else HUECO.dp)
                            .size(8.dp, 13.dp)
                            .background(
                                if (caida) ext.hundido else ext.casco,
                                RoundedCornerShape(2.dp)
                            ),
                        contentAlignment = Alignment.Center,
                    ) { if (caida) Aspa(6.dp, Color.White.copy(alpha = 0.9f)) }
                }
            }
        }
    }
}
