package com.dorvoto.juegos.backgammon

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.sp

import com.dorvoto.juegos.diseno.LocalExtra

/** Fichas que se dibujan apiladas antes de mostrar el número. */
private const val APILADAS = 5

val COLOR_BLANCAS = Color(0xFFF0E2C8)
val COLOR_NEGRAS = Color(0xFF3B4A63)

/**
 * Tablero clásico de backgammon. Pinta el fondo, los 24 puntos en forma
 * de triángulo, la barra central, la bandeja de fuera y todas las fichas.
 *
 *  - [miVista]: de qué color se ve abajo (0 blancas, 1 negras).
 *  - [elegido]: lo que está marcado ahora mismo (ficha, punto, barra).
 *  - [destinos]: a dónde puede ir lo marcado.
 *  - [origenes]: de dónde puede salir una ficha. Se iluminan.
 *  - [ultima]: la última jugada, marcada con un anillo que late.
 */
@Composable
fun TableroBackgammon(
    tablero: Tablero,
    miVista: Int,
    modifier: Modifier = Modifier,
    elegido: Toque? = null,
    destinos: List<Paso> = emptyList(),
    origenes: List<Int> = emptyList(),
    ultima: Jugada? = null,
    alTocar: ((Toque) -> Unit)? = null,
) {
    val extra = LocalExtra.current
    val medidor = rememberTextMeasurer()
    // Board side 1 is the flipped view; taps and drawing both take this flag, so a point's
    // on-screen spot and its hit target move together.
    val girado = miVista == 1

    // Un pulsito para la última jugada, así cualquiera ve qué movió el otro.
    val transicion = rememberInfiniteTransition(label = "ultima")
    // The animation runs for as long as the board is on screen, even with no last move. This keeps
    // redrawing the board.
    val pulso by transicion.animateFloat(
        initialValue = 0.9f,
        targetValue = 0.3f,
        animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse),
        label = "p",
    )

    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(1.28f),
    ) {
        // La geometría sale del tamaño real que quedó el tablero. Tocando,
        // dibujando y marcando, todo usa el mismo número y entonces coinciden.
        val denso = LocalDensity.current
        // One Geometria is built from the measured box and shared by tap testing and all drawing.
        // That keeps hit areas in line with what is painted.
        val tamanio = with(denso) { Geometria(maxWidth.toPx(), maxHeight.toPx()) }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .then(
                    if (alTocar == null) Modifier
                    else Modifier.pointerInput(alTocar, girado) {
                        detectTapGestures { punto ->
                            tamanio.queHayEn(punto, girado)?.let(alTocar)
                        }
                    }
                )
                .drawBehind {
                    // The order matters: the background first, then the checkers, then the hints
                    // on top so highlights are never hidden.
                    dibujarTablero(tamanio, extra.tenue)
                    dibujarFichas(tamanio, tablero, girado, medidor)
                    dibujarAyudas(
                        tamanio, girado, elegido, destinos, origenes, ultima, pulso,
                    )
                },
        )
    }
}

// ---------------------------------------------------------------------------
// Dibujo
// ---------------------------------------------------------------------------

private fun DrawScope.dibujarTablero(g: Geometria, tenue: Color) {
    // Fondo.
    val madera = Color(0xFF23303F)
    drawRect(color = madera, topLeft = Offset.Zero, size = Size(g.ancho, g.alto))

    // Los 24 puntos, en filas.
    for (fila in 0..1) {
        for (col in 0 until 12) {
            // Alternan claro y oscuro.
            val color = if ((col + fila) % 2 == 0) Color(0xFF3E5468) else Color(0xFF2C3B4C)
            val x0 = g.xDe(col)
            val x1 = x0 + g.anchoColumna
            // Top-row triangles hang from y=0 and bottom-row ones rise from the bottom edge, each
            // reaching altoPunta into the board.
            val camino = Path().apply {
                if (fila == 0) {
                    moveTo(x0, 0f)
                    lineTo(x1, 0f)
                    lineTo((x0 + x1) / 2f, g.altoPunta)
                } else {
                    moveTo(x0, g.alto)
                    lineTo(x1, g.alto)
                    lineTo((x0 + x1) / 2f, g.alto - g.altoPunta)
                }
                close()
            }
            drawPath(camino, color)
        }
    }

    // La barra del medio y la bandeja de fuera, un poco más oscuras.
    val barra = Color(0xFF16202B)
    drawRect(color = barra, topLeft = Offset(g.xBarra, 0f), size = Size(g.anchoBarra, g.alto))
    drawRect(color = barra, topLeft = Offset(g.xBandeja, 0f), size = Size(g.anchoBandeja, g.alto))

    // Marco fino de la bandeja para que se note que ahí van las fichas fuera.
    drawRect(
        color = tenue.copy(alpha = 0.25f),
        topLeft = Offset(g.xBandeja, 0f),
        size = Size(g.anchoBandeja, g.alto),
        style = Stroke(width = 1.5f),
    )
}

private fun DrawScope.dibujarFichas(
    g: Geometria,
    t: Tablero,
    girado: Boolean,
    medidor: TextMeasurer,
) {
    // Los 24 puntos.
    for (fila in 0..1) {
        for (col in 0 until 12) {
            val punto = g.puntoDe(fila, col, girado)
            val mias = t.cuantas(punto, 0)
            val de_ellos = t.cuantas(punto, 1)
            // A point holds only one colour, so the larger count is the real stack size; zero for
            // both means an empty point and nothing is drawn.
            if (maxOf(mias, de_ellos) == 0) continue
            // White is chosen whenever any white checker sits here; otherwise the stack is black.
            val color = if (mias > 0) COLOR_BLANCAS else COLOR_NEGRAS
            val total = maxOf(mias, de_ellos)
            val aDibujar = minOf(total, APILADAS)
            for (i in 0 until aDibujar) {
                val centro = g.sitioDeFicha(fila, col, i)
                drawCircle(color, radius = g.radio, center = centro)
                // Borde sutil alrededor de cada ficha.
                drawCircle(
                    color = Color.Black.copy(alpha = 0.25f),
                    radius = g.radio,
                    center = centro,
                    style = Stroke(width = 1.5f),
                )
            }
            // Si hay más de las que caben, el total se muestra sobre la última.
            if (total > APILADAS) {
                // With more than APILADAS checkers, the total is printed over the top drawn
                // checker, index APILADAS - 1. For example, 7 on a point draws 5 checkers with "7"
                // on the fifth.
                val ultima = g.sitioDeFicha(fila, col, APILADAS - 1)
                numeroEncima(medidor, total.toString(), ultima, g.radio,
                    if (mias > 0) Color(0xFF2B2B2B) else Color.White)
            }
        }
    }

    repeat(2) { jugador ->
        val n = t.barra[jugador]
        if (n != 0) {
            // Las fichas de la barra van hacia arriba o abajo según la vista.
            val miLado = (jugador == 0) != girado
            val color = if (jugador == 0) COLOR_BLANCAS else COLOR_NEGRAS
            val aDibujar = minOf(n, 3)
            repeat(aDibujar) { i ->
                val y = if (miLado) {
                    // The near stack starts at 30% of the height and climbs 1.8 radii per checker.
                    // With a radius of 20, the third checker sits 72 px above the first.
                    g.alto * 0.30f - i * g.radio * 1.8f
                } else {
                    g.alto * 0.70f + i * g.radio * 1.8f
                }
                val centro = Offset(g.xBarra + g.anchoBarra / 2f, y)
                drawCircle(color, radius = g.radio * 0.9f, center = centro)
                drawCircle(
                    color = Color.Red.copy(alpha = 0.7f),
                    radius = g.radio * 0.9f,
                    center = centro,
                    style = Stroke(width = 2.5f),
                )
            }
            // A bar count above 3 is written over the third drawn checker, index 2, the same spot
            // that loop used.
            if (n > 3) {
                val centro = Offset(
                    g.xBarra + g.anchoBarra / 2f,
                    if (miLado) g.alto * 0.30f - 2 * g.radio * 1.8f
                    else g.alto * 0.70f + 2 * g.radio * 1.8f,
                )
                numeroEncima(medidor, n.toString(), centro, g.radio,
                    if (jugador == 0) Color(0xFF2B2B2B) else Color.White)
            }
        }
    }

    // Las que ya salieron: van a una misma pila, a un costado.
    for (jugador in 0..1) {
        val fuera = t.fuera[jugador]
        if (fuera == 0) continue
        val miLado = (jugador == 0) != girado
        val color = if (jugador == 0) COLOR_BLANCAS else COLOR_NEGRAS
        val cx = g.xBandeja + g.anchoBandeja / 2f
        val aDibujar = minOf(fuera, APILADAS)
        repeat(aDibujar) { i ->
            val y = if (miLado) {
                g.alto - g.radio * 0.6f - i * g.radio * 0.7f
            } else {
                g.radio * 0.6f + i * g.radio * 0.7f
            }
            // Se dibujan aplanadas.
            drawRect(
                color = color,
                topLeft = Offset(cx - g.radio * 0.8f, y - g.radio * 0.25f),
                size = Size(g.radio * 1.6f, g.radio * 0.5f),
            )
        }
        // The borne-off count sits at 3.6 radii from the edge, past the fifth flat disc at 0.6 + 4
        // * 0.7 = 3.4 radii. So it clears a full stack. It is drawn in the checker's own colour,
        // not the contrasting one.
        val y = if (miLado) g.alto - g.radio * 3.6f else g.radio * 3.6f
        numeroEncima(medidor, fuera.toString(), Offset(cx, y), g.radio, color)
    }
}

private fun DrawScope.numeroEncima(
    medidor: TextMeasurer,
    texto: String,
    centro: Offset,
    radio: Float,
    color: Color,
) {
    // The font size is a fraction of the radius in pixels, so the number scales with the board.
    // Through toSp it works out to 0.95 / 2.6 of the radius, taken as sp.
    val estilo = TextStyle(color = color, fontSize = (0.95f * radio).toSp())
    val medido = medidor.measure(texto, estilo)
    drawText(
        medido,
        topLeft = Offset(
            centro.x - medido.size.width / 2f,
            centro.y - medido.size.height / 2f,
        ),
    )
}

/**
 * The pixel value is divided by 2.6 and used as sp with no density conversion, so the text size
 * depends on this factor as tuned.
 */
private fun Float.toSp() = (this / 2.6f).sp

private fun DrawScope.dibujarAyudas(
    g: Geometria,
    girado: Boolean,
    elegido: Toque?,
    destinos: List<Paso>,
    origenes: List<Int>,
    ultima: Jugada?,
    pulso: Float,
) {
    // De dónde puede salir una ficha: se iluminan.
    for (o in origenes) {
        // -1 es la barra.
        if (o == -1) {
            drawCircle(
                color = Color.White.copy(alpha = 0.6f),
                radius = g.radio * 0.3f,
                center = Offset(g.xBarra + g.anchoBarra / 2f, g.alto / 2f),
            )
            continue
        }
        // Any origin with no board square is skipped silently.
        val (fila, col) = g.casillaDe(o, girado) ?: continue
        // The origin dot sits just past the triangle tip, half a radius into the board: below the
        // tip on the top row, above it on the bottom row.
        val y = if (fila == 0) g.altoPunta + g.radio * 0.5f
                else g.alto - g.altoPunta - g.radio * 0.5f
        drawCircle(
            color = Color.White.copy(alpha = 0.45f),
            radius = g.radio * 0.22f,
            center = Offset(g.centroDe(col), y),
        )
    }

    // Lo marcado por mí.
    when (val sel = elegido) {
        is Toque.EnPunto -> {
            val casilla = g.casillaDe(sel.punto, girado)
            if (casilla != null) {
                val (fila, col) = casilla
                drawCircle(
                    color = Color.White,
                    radius = g.radio * 1.15f,
                    center = g.sitioDeFicha(fila, col, 0),
                    style = Stroke(width = g.radio * 0.18f),
                )
            }
        }
        // Selecting the bar outlines the whole bar strip, since it has no single checker spot.
        Toque.EnLaBarra -> {
            drawRect(
                color = Color.White,
                topLeft = Offset(g.xBarra, 0f),
                size = Size(g.anchoBarra, g.alto),
                style = Stroke(width = 3f),
            )
        }
        else -> Unit
    }

    // A dónde puede ir: un punto o un marco en cada uno (-2 es la bandeja de fuera).
    for (paso in destinos) {
        // Destination -2 means bearing off; the whole tray gets an outline instead of a dot.
        if (paso.hasta == -2) {
            drawRect(
                color = Color.White.copy(alpha = 0.8f),
                topLeft = Offset(g.xBandeja, 0f),
                size = Size(g.anchoBandeja, g.alto),
                style = Stroke(width = 3f),
            )
            continue
        }
        val (fila, col) = g.casillaDe(paso.hasta, girado) ?: continue
        drawCircle(
            color = Color.White.copy(alpha = 0.55f),
            radius = g.radio * 0.5f,
            center = g.sitioDeFicha(fila, col, 0),
        )
    }

    // La última jugada: un anillo que late.
    ultima?.pasos?.forEach { paso ->
        if (paso.hasta == -2) return@forEach
        val (fila, col) = g.casillaDe(paso.hasta, girado) ?: return@forEach
        drawCircle(
            color = Color.White.copy(alpha = pulso),
            radius = g.radio * 1.1f,
            center = g.sitioDeFicha(fila, col, 0),
            style = Stroke(width = g.radio * 0.14f),
        )
    }
}
