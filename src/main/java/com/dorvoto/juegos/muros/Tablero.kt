package com.dorvoto.juegos.muros

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dorvoto.juegos.diseno.LocalExtra
import com.dorvoto.juegos.diseno.Regla

/** Lado de una casilla medido en ranuras. */
private const val RANURAS_POR_CASILLA = 7

/**
 * Tablero de muros: casillas, peones, muros y las pistas de toque. Con el tablero girado
 * se invierten columnas y filas. Toda la geometría sale del lado y de la «ranura» (hueco
 * entre casillas).
 *
 * @param alTocarCasilla se llama con el índice de la casilla tocada, ya sin el giro.
 *   Siempre dentro del rango: el toque se acota al tablero.
 * @param alTocarCruz se llama con (c, f) del cruce tocado en el sistema de los muros, ya
 *   sin el giro. Siempre dentro del rango válido.
 */
@Composable
fun TableroMuros(
    estado: Estado,
    modifier: Modifier = Modifier,
    /** El tablero se mira desde el otro lado. */
    girado: Boolean = false,
    modo: ModoToque = ModoToque.MOVER,
    /** Casillas resaltadas como destino válido (solo en modo mover). */
    destinos: List<Int> = emptyList(),
    /** Destino que se resalta en grande. */
    apuntada: Int? = null,
    /** Borrador del muro en curso: aparece a medio transparente. */
    muroFantasma: Muro? = null,
    /** El borrador va a ser un muro legal (verde) o no (rojo). */
    fantasmaVale: Boolean = true,
    /** Jugada que se marca con un aro. */
    ultima: Jugada? = null,
    alTocarCasilla: ((Int) -> Unit)? = null,
    alTocarCruz: ((Int, Int) -> Unit)? = null,
) {
    val extra = LocalExtra.current
    val lado = estado.lado
    // Carril de rejilla (coordenadas) arriba y a la izquierda.
    val carril = 14.dp

    // BoxWithConstraints provides maxWidth, which the whole geometry is derived from.
    BoxWithConstraints(modifier.fillMaxWidth()) {
        // El tablero ocupa todo el ancho disponible menos el carril.
        val ancho = maxWidth - carril

        // Geometría: ancho = casilla*N + ranura*(N-1), con casilla = 7 ranuras.
        val ranura = ancho / (RANURAS_POR_CASILLA * lado + lado - 1)
        val casilla = ranura * RANURAS_POR_CASILLA
        val paso = casilla + ranura

        Column {
            // Letras de columna arriba; con el tablero girado van al revés.
            Row {
                Spacer(Modifier.width(carril))
                for (i in 0 until lado) {
                    // Letters follow the same inversion as vCol, so each letter matches its column
                    // on screen.
                    val col = if (girado) lado - 1 - i else i
                    Box(Modifier.width(paso), contentAlignment = Alignment.Center) {
                        Text(('a' + col).toString(), style = Regla, color = extra.tenue)
                    }
                }
            }

            Row {
                // Números de fila; sin girar, la 1 queda abajo.
                Column {
                    for (i in 0 until lado) {
                        // This keeps the same mapping as the squares and pieces: unturned, board
                        // row 0 is drawn at the bottom, so the label 1 ends up below.
                        val fila = if (girado) i else lado - 1 - i
                        Box(
                            Modifier.width(carril).height(paso),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text((fila + 1).toString(), style = Regla, color = extra.tenue)
                        }
                    }
                }

                Box(
                    modifier =
                        Modifier
                            .size(ancho)
                            .then(
                                if (alTocarCasilla == null) {
                                    // With no square callback, no pointer input is attached and
                                    // the board ignores taps.
                                    Modifier
                                } else {
                                    // These keys restart the detection when the mode, the turn,
                                    // the size or the callbacks change. Otherwise the old values
                                    // captured in the lambda would go on being used.
                                    Modifier.pointerInput(modo, girado, lado, alTocarCasilla, alTocarCruz) {
                                        detectarToque(lado, girado, modo, alTocarCasilla, alTocarCruz)
                                    }
                                },
                            ),
                ) {
                    // Casillas.
                    for (fila in 0 until lado) {
                        for (col in 0 until lado) {
                            // This is screen position from board position. Turned, columns are
                            // mirrored and rows keep their order, and unturned it is the other way
                            // round.
                            val vCol = if (girado) lado - 1 - col else col
                            val vFil = if (girado) fila else lado - 1 - fila
                            // Primera y última fila, más tenues.
                            val base = extra.mar
                            val fondo =
                                when {
                                    // The first and last screen rows are toned down. Since both
                                    // ends are dimmed, the result looks the same with the board
                                    // turned or not.
                                    vFil == 0 || vFil == lado - 1 -> base.copy(alpha = 0.55f)
                                    else -> base
                                }
                            Box(
                                Modifier
                                    .offset(paso * vCol, paso * vFil)
                                    .size(casilla)
                                    .background(fondo, RoundedCornerShape(3.dp)),
                            )
                        }
                    }

                    // Muros ya puestos.
                    for (muro in estado.murosPuestos) {
                        // Placed walls are drawn before the pawns, so a pawn is painted over any
                        // wall that overlaps it.
                        MuroDibujado(muro, casilla, ranura, lado, girado, extra.casco, opacidad = 1f)
                    }

                    // Peones.
                    for (id in 0..1) {
                        val pos = estado.peones[id]
                        val pCol = colDe(pos, lado)
                        val pFil = filDe(pos, lado)
                        val vCol = if (girado) lado - 1 - pCol else pCol
                        val vFil = if (girado) pFil else lado - 1 - pFil
                        val color = if (id == 0) MaterialTheme.colorScheme.primary else extra.bien
                        Box(
                            Modifier.offset(paso * vCol, paso * vFil).size(casilla),
                            contentAlignment = Alignment.Center,
                        ) {
                            Box(
                                Modifier
                                    .size(casilla * 0.72f)
                                    .background(color, RoundedCornerShape(50))
                                    .border(2.dp, Color.White.copy(alpha = 0.35f), RoundedCornerShape(50)),
                            )
                        }
                    }

                    // Destinos posibles: un punto en cada destino; el apuntado, más grande.
                    if (modo == ModoToque.MOVER) {
                        for (d in destinos) {
                            val col = colDe(d, lado)
                            val fil = filDe(d, lado)
                            // destinos arrive in board coordinates and get the same conversion as
                            // the pawns.
                            val vCol = if (girado) lado - 1 - col else col
                            val vFil = if (girado) fil else lado - 1 - fil
                            // apuntada only enlarges the dot if it is also in destinos. Outside
                            // that list, nothing is drawn.
                            val viva = apuntada != null && d == apuntada
                            Box(
                                Modifier.offset(paso * vCol, paso * vFil).size(casilla),
                                contentAlignment = Alignment.Center,
                            ) {
                                Box(
                                    Modifier
                                        .size(casilla * if (viva) 0.62f else 0.34f)
                                        .background(
                                            MaterialTheme.colorScheme.primary.copy(
                                                alpha = if (viva) 0.85f else 0.4f,
                                            ),
                                            RoundedCornerShape(50),
                                        ),
                                )
                            }
                        }
                    }

                    // Borrador del muro.
                    if (muroFantasma != null) {
                        val color =
                            if (fantasmaVale) extra.bien else MaterialTheme.colorScheme.error
                        // The draft is drawn after the pawns and destinations, so it stays visible
                        // above them.
                        MuroDibujado(muroFantasma, casilla, ranura, lado, girado, color, opacidad = 0.75f)
                    }

                    // Aro de la última jugada.
                    if (ultima != null) AroDeLaUltima(ultima, casilla, ranura, lado, girado)
                }
            }
        }
    }
}

/**
 * Dibuja un muro como un tabique que cruza la ranura junto a su casilla ancla (c, f),
 * ocupando dos casillas más la ranura según su sentido. Solo ajusta el punto de vista.
 */
@Composable
private fun MuroDibujado(
    muro: Muro,
    casilla: Dp,
    ranura: Dp,
    lado: Int,
    girado: Boolean,
    color: Color,
    opacidad: Float,
) {
    val paso = casilla + ranura
    val largo = casilla * 2 + ranura
    // Walls are mirrored with lado-2 because their anchors have one fewer position than the
    // squares. A mirrored wall then covers the same two squares.
    val c = if (girado) lado - 2 - muro.col else muro.col
    val f = if (girado) muro.fil else lado - 2 - muro.fil
    Box(
        Modifier
            .offset(
                x = paso * c + if (muro.sentido != Sentido.HORIZONTAL) casilla else 0.dp,
                y = paso * f + if (muro.sentido == Sentido.HORIZONTAL) casilla else 0.dp,
            ).size(
                width = if (muro.sentido == Sentido.HORIZONTAL) largo else ranura,
                height = if (muro.sentido == Sentido.HORIZONTAL) ranura else largo,
            ).background(color.copy(alpha = opacidad), RoundedCornerShape(ranura / 2)),
    )
}

/**
 * Aro que late en blanco sobre la última jugada: enmarca la casilla de un paso o repinta
 * el muro puesto.
 */
@Composable
private fun AroDeLaUltima(
    jugada: Jugada,
    casilla: Dp,
    ranura: Dp,
    lado: Int,
    girado: Boolean,
) {
    val transicion = rememberInfiniteTransition(label = "ultima")
    // Opacity goes from 0.95 to 0.30 in 900 ms and comes back, so one full pulse takes 1.8 s.
    val opacidad by transicion.animateFloat(
        initialValue = 0.95f,
        targetValue = 0.30f,
        animationSpec =
            infiniteRepeatable(
                animation = tween(900),
                repeatMode = RepeatMode.Reverse,
            ),
        label = "op",
    )
    val paso = casilla + ranura
    when (jugada) {
        is Jugada.Mover -> {
            val col = colDe(jugada.casilla, lado)
            val fil = filDe(jugada.casilla, lado)
            val c = if (girado) lado - 1 - col else col
            val f = if (girado) fil else lado - 1 - fil
            Box(
                Modifier
                    .offset(paso * c, paso * f)
                    .size(casilla)
                    .border(2.dp, Color.White.copy(alpha = opacidad), RoundedCornerShape(4.dp)),
            )
        }

        is Jugada.Poner -> {
            // A placed wall is repainted whole in white. The opacity goes in the colour, and the
            // separate opacity stays at 1 so that it is not applied twice.
            MuroDibujado(jugada.muro, casilla, ranura, lado, girado, Color.White.copy(alpha = opacidad), 1f)
        }
    }
}

/**
 * Traduce un toque en casilla (modo mover) o en cruce de muros (resto de modos),
 * deshaciendo el giro del tablero.
 */
private suspend fun PointerInputScope.detectarToque(
    lado: Int,
    girado: Boolean,
    modo: ModoToque,
    alTocarCasilla: (Int) -> Unit,
    alTocarCruz: ((Int, Int) -> Unit)?,
) {
    detectTapGestures { pos ->
        val celda = size.width.toFloat() / lado
        val vc = (pos.x / celda)
        val vf = (pos.y / celda)
        if (modo == ModoToque.MOVER) {
            // coerceIn keeps a tap on the exact edge, or slightly outside, inside 0..lado-1. The
            // promise in the KDoc rests on this.
            val vCol = vc.toInt().coerceIn(0, lado - 1)
            val vFil = vf.toInt().coerceIn(0, lado - 1)
            val col = if (girado) lado - 1 - vCol else vCol
            val fil = if (girado) vFil else lado - 1 - vFil
            alTocarCasilla(idx(col, fil, lado))
        } else {
            // A wall covers two squares, so its anchor only runs from 0 to lado-2. Taps on the
            // last column or row are pulled back onto the last valid crossing.
            val max = lado - 2
            var c = vc.toInt().coerceIn(0, max)
            var f = vf.toInt().coerceIn(0, max)
            // The mirror is taken against max, not lado-1, because there is one fewer crossing
            // than squares. With the board turned, the columns are flipped.
            if (girado) c = max - c
            // Unturned, rows grow upward on screen, so f is flipped here. Turned, the screen order
            // already matches, mirroring what is done to the squares.
            if (!girado) f = max - f
            // Without a crossing callback, taps outside mover mode do nothing.
            alTocarCruz?.invoke(c, f)
        }
    }
}
