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

// -----------------------------------------------------------------------------
//  El tablero
// -----------------------------------------------------------------------------

/**
 * Estado posicional completo del tablero.
 *
 * Los puntos van de 1 a 24 en puntos[]: positivo son fichas blancas, negativo
 * negras. Las casas van por separado: barra[], fuera[].
 *
 * Los arrays son mutables; los movimientos trabajan sobre una copia.
 */
class Tablero private constructor(
    val puntos: IntArray,
    val barra: IntArray,
    val fuera: IntArray
) {
    /**
     * Copies every array so moves never touch the original board.
     */
    fun copia(): Tablero = Tablero(puntos.copyOf(), barra.copyOf(), fuera.copyOf())

    /** Fichas del jugador en un punto (BARRA = las de la barra). */
    fun cuantas(punto: Int, jugador: Int): Int {
        if (punto == BARRA) return barra[jugador]
        if (punto !in 1..24) return 0
        // Index 0 of puntos is never used; points run 1..24.
        val s = puntos[punto]
        return if (jugador == BLANCAS) maxOf(s, 0) else maxOf(-s, 0)
    }

    fun cerradoPara(punto: Int, jugador: Int): Boolean =
        punto in 1..24 && cuantas(punto, elOtro(jugador)) >= 2

    fun hayBlotDe(punto: Int, rival: Int): Boolean =
        cuantas(punto, rival) == 1

    /** Total de fichas del jugador: en los puntos, en la barra y fuera. */
    fun totalDe(jugador: Int): Int {
        var suma = barra[jugador] + fuera[jugador]
        for (p in 1..24) suma += cuantas(p, jugador)
        return suma
    }

    fun todasEnCasa(jugador: Int): Boolean {
        if (barra[jugador] > 0) return false
        val casa = casaDe(jugador)
        for (p in 1..24) if (p !in casa && cuantas(p, jugador) > 0) return false
        return true
    }

    /** Pip: cuantos puntos faltan para sacar todas las fichas. Menor es mejor. */
    fun pip(jugador: Int): Int {
        // Each checker on the bar weighs 25 pips.
        var pip = barra[jugador] * 25
        for (p in 1..24) pip += cuantas(p, jugador) * loQueLeFalta(jugador, p)
        return pip
    }

    fun elMasAtrasado(jugador: Int): Int {
        if (barra[jugador] > 0) return BARRA
        // Stays -1 when the player has no checkers on the board or bar, e.g. all borne off.
        var peor = -1
        var faltaMayor = -1
        for (p in 1..24) {
            if (cuantas(p, jugador) == 0) continue
            val falta = loQueLeFalta(jugador, p)
            if (falta > faltaMayor) { peor = p; faltaMayor = falta }
        }
        return peor
    }

    /** Firma canonica del tablero para deduplicar. */
    fun huella(): String = buildString {
        // The sign of each point already encodes colour, so both players fit in one number.
        for (p in 1..24) append(puntos[p]).append(',')
        append('b').append(barra[BLANCAS]).append('/').append(barra[NEGRAS])
        append('f').append(fuera[BLANCAS]).append('/').append(fuera[NEGRAS])
    }

    fun conMovimiento(jugador: Int, desde: Int, hasta: Int): Tablero {
        val t = copia()
        // Does not check legality; callers must pass a move obtained from aDondeVa.
        if (desde == BARRA) t.barra[jugador]-- else t.puntos[desde] -= signoDe(jugador)
        if (hasta == FUERA) { t.fuera[jugador]++; return t }
        val rival = elOtro(jugador)
        // Hitting a lone rival checker: clear the point and send it to the bar before adding our
        // own.
        if (t.cuantas(hasta, rival) == 1) { t.puntos[hasta] = 0; t.barra[rival]++ }
        t.puntos[hasta] += signoDe(jugador)
        return t
    }

    /** A donde va UNA ficha que ese jugador mueve con un dado. null = no se puede. */
    fun aDondeVa(jugador: Int, desde: Int, dado: Int): Int? {
        if (dado !in 1..6) return null
        // A checker on the bar must enter before any other checker may move.
        if (barra[jugador] > 0 && desde != BARRA) return null

        if (desde == BARRA) {
            if (barra[jugador] == 0) return null
            val entrada = entradaDesdeLaBarra(jugador, dado)
            return if (cerradoPara(entrada, jugador)) null else entrada
        }
        if (desde !in 1..24 || cuantas(desde, jugador) == 0) return null

        // White subtracts and black adds: white 8 with a 3 goes to 5, black 8 with a 3 goes to 11.
        val hacia = desde + haciaDonde(jugador) * dado
        if (hacia in 1..24) return if (cerradoPara(hacia, jugador)) null else hacia

        // Se pasa del borde: solo es legal si es bear-off.
        if (!todasEnCasa(jugador)) return null
        // Bearing off: white on 4 needs exactly 4; a 6 is also allowed there if no white checker
        // sits on 5 or 6.
        val falta = loQueLeFalta(jugador, desde)
        if (dado == falta) return FUERA
        if (dado < falta) return null
        // Sobra dado: solo si no hay fichas MAS atras que esta.
        for (p in casaDe(jugador)) {
            if (loQueLeFalta(jugador, p) > falta && cuantas(p, jugador) > 0) return null
        }
        return FUERA
    }

    /** Los puntos desde donde ese jugador puede estar moviendo. */
    fun origenesPosibles(jugador: Int): List<Int> {
        if (barra[jugador] > 0) return listOf(BARRA)
        return (1..24).filter { cuantas(it, jugador) > 0 }
    }

    private fun signoDe(jugador: Int): Int = if (jugador == BLANCAS) 1 else -1

    companion object {
        /**
         * Size 25 so points can be indexed 1..24 directly.
         */
        fun vacio() = Tablero(IntArray(25), IntArray(2), IntArray(2))

        fun deSalida(variante: Variante = Variante.NORMAL): Tablero {
            val t = vacio()
            val ocupados = when (variante) {
                Variante.NORMAL -> listOf(24 to 2, 13 to 5, 8 to 3, 6 to 5)
                // Hypergammon: un puñado de fichas al fondo del juego, nada más
                Variante.RAPIDA -> listOf(24 to 1, 23 to 1, 22 to 1)
            }
            for ((p, q) in ocupados) {
                t.puntos[p] += q
                // Black mirrors white: white's 24 is black's 1, so every layout is symmetric.
                t.puntos[25 - p] -= q
            }
            return t
        }
    }
}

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
        val densidad = LocalDensity.current
        // One Geometria is built from the measured box and shared by tap testing and all drawing.
        // That keeps hit areas in line with what is painted.
        val geometria = with(densidad) { Geometria(maxWidth.toPx(), maxHeight.toPx()) }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .then(
                    if (alTocar == null) Modifier
                    // The measured size is a key too, so a new layout restarts taps with it.
                    else Modifier.pointerInput(alTocar, girado, geometria.ancho, geometria.alto) {
                        detectTapGestures { donde ->
                            geometria.queHayEn(donde, girado)?.let(alTocar)
                        }
                    }
                )
                .drawBehind {
                    // The order matters: the background first, then the checkers, then the hints
                    // on top so highlights are never hidden.
                    dibujarTablero(geometria, extra.tenue)
                    dibujarFichas(geometria, tablero, girado, medidor)
                    dibujarAyudas(
                        geometria, girado, elegido, destinos, origenes, ultima, pulso,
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
            val blancas = t.cuantas(punto, BLANCAS)
            val negras = t.cuantas(punto, NEGRAS)
            // A point holds only one colour, so the larger count is the real stack size; zero for
            // both means an empty point and nothing is drawn.
            if (maxOf(blancas, negras) == 0) continue
            // White is chosen whenever any white checker sits here; otherwise the stack is black.
            val color = if (blancas > 0) COLOR_BLANCAS else COLOR_NEGRAS
            val total = maxOf(blancas, negras)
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
                    if (blancas > 0) Color(0xFF2B2B2B) else Color.White)
            }
        }
    }

    repeat(2) { jugador ->
        val n = t.barra[jugador]
        if (n != 0) {
            // Las fichas de la barra van hacia arriba o abajo según la vista.
            val miLado = (jugador == BLANCAS) != girado
            val color = if (jugador == BLANCAS) COLOR_BLANCAS else COLOR_NEGRAS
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
                    if (jugador == BLANCAS) Color(0xFF2B2B2B) else Color.White)
            }
        }
    }

    // Las que ya salieron: van a una misma pila, a un costado.
    for (jugador in 0..1) {
        val fuera = t.fuera[jugador]
        if (fuera == 0) continue
        val miLado = (jugador == BLANCAS) != girado
        val color = if (jugador == BLANCAS) COLOR_BLANCAS else COLOR_NEGRAS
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
        if (o == BARRA) {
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
        if (paso.hasta == FUERA) {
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
        if (paso.hasta == FUERA) return@forEach
        val (fila, col) = g.casillaDe(paso.hasta, girado) ?: return@forEach
        drawCircle(
            color = Color.White.copy(alpha = pulso),
            radius = g.radio * 1.1f,
            center = g.sitioDeFicha(fila, col, 0),
            style = Stroke(width = g.radio * 0.14f),
        )
    }
}
