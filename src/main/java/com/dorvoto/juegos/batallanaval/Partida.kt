package com.dorvoto.juegos.batallanaval

/** Cuántas casillas del radar están marcadas como tocada o hundida. */
fun Radar.marcaTocadaOHundida() = (0 until 100).count {
    // Goes through the whole 10x10 board, indices 0 to 99.
    when (marca(it)) { Marca.TOCADO, Marca.HUNDIDO -> true; else -> false }
}
