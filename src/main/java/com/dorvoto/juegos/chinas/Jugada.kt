package com.dorvoto.juegos.chinas

/** Movimiento en Chinas: camino simple (una caminata de un paso o una cadena de saltos). */
data class Jugada(val camino: List<Int>) {
    val desde: Int get() = camino.first()
    val hasta: Int get() = camino.last()
    /**
     * A path with more than two holes can only come from a chain of jumps.
     */
    val esSalto: Boolean get() = camino.size > 2 || saltada

    /** True cuando la jugada se hizo saltando, aunque el camino tenga solo dos huecos. */
    var saltada: Boolean = false

    /**
     * For example, the path [3, 7, 12] gives "3-7-12".
     */
    fun texto(): String = camino.joinToString("-")
}
