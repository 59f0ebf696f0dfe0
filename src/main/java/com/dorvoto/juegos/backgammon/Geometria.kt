package com.dorvoto.juegos.backgammon

import androidx.compose.ui.geometry.Offset

/** Convierte el estado del tablero en coordenadas, para verlo y para acertar los toques. */
internal class Geometria(val ancho: Float, val alto: Float) {

    val anchoBandeja = ancho * 0.10f        // carril de las fichas que ya salieron
    val anchoBarra = ancho * 0.07f          // la barra del medio
    /**
     * The twelve columns share whatever width the tray and the bar leave. With ancho 1000 that is
     * 830 / 12, about 69.2 each.
     */
    val anchoColumna = (ancho - anchoBandeja - anchoBarra) / 12f
    val altoPunta = alto * 0.44f            // la punta llega casi al medio
    /**
     * The smaller limit wins, so pieces fit the column width and a stack of five still fits inside
     * altoPunta.
     */
    val radio = minOf(anchoColumna * 0.44f, alto * 0.062f)

    /** x (izquierda) de la columna `c` (0..11), dejando el hueco de la barra tras la columna 5. */
    fun xDe(c: Int): Float = if (c < 6) c * anchoColumna else anchoBarra + c * anchoColumna

    fun centroDe(c: Int): Float = xDe(c) + anchoColumna / 2f
    val xBarra: Float get() = 6 * anchoColumna
    val xBandeja: Float get() = ancho - anchoBandeja

    /** Punto (1..24) en la columna `c` para la fila `fila` (0 = arriba). */
    fun puntoDe(fila: Int, c: Int, girado: Boolean): Int {
        val p = when {
            fila == 0 && c < 6 -> 13 + c        // punto 13..18
            fila == 0 -> 13 + c                 // punto 19..24
            c < 6 -> 12 - c                     // punto 12..7
            else -> 6 - (c - 6)                 // punto 6..1
        }
        // A flipped board mirrors every point as 25 - p, so point 1 and point 24 swap places.
        return if (girado) 25 - p else p
    }

    /** Fila y columna donde cae el punto `punto`; null si no está entre los 24 puntos. */
    fun casillaDe(punto: Int, girado: Boolean): Pair<Int, Int>? {
        for (fila in 0..1) for (c in 0..11) {
            if (puntoDe(fila, c, girado) == punto) return fila to c
        }
        return null
    }

    /** Centro de la `n`-ésima ficha apilada (la 0 toca el borde, las demás se alejan de él). */
    fun sitioDeFicha(fila: Int, c: Int, n: Int): Offset {
        // The offset stops growing after the fifth piece, so tall stacks stay inside the point.
        val nivel = n.coerceAtMost(4)           // a partir de la quinta, todas en el mismo sitio
        val y = if (fila == 0) radio + nivel * radio * 1.85f
                else alto - radio - nivel * radio * 1.85f
        return Offset(centroDe(c), y)
    }

    /** Qué hay bajo un toque en la coordenada {donde}. */
    fun queHayEn(donde: Offset, girado: Boolean): Toque? {
        // The tray and the bar are tested before the columns. Since xDe leaves the bar gap empty,
        // a touch there never lands on a point.
        if (donde.x >= xBandeja) return Toque.EnLaBandeja
        if (donde.x >= xBarra && donde.x < xBarra + anchoBarra) return Toque.EnLaBarra
        val fila = if (donde.y < alto / 2f) 0 else 1
        for (c in 0..11) {
            val x = xDe(c)
            if (donde.x >= x && donde.x < x + anchoColumna) return Toque.EnPunto(puntoDe(fila, c, girado))
        }
        return null
    }
}
