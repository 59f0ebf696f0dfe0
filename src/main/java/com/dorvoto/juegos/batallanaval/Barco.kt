package com.dorvoto.juegos.batallanaval

// Un barco puesto (o por ponerse) en el tablero.
data class Barco(
    val pieza: Pieza,
    val col: Int,            // columna de la cabeza
    val fil: Int,            // fila de la cabeza
    val horizontal: Boolean, // true crece hacia la derecha, false hacia abajo
) {
    // Los índices que ocupa el barco.
    val casillas: List<Int> get() = (0 until pieza.largo).map { delta ->
        if (horizontal) idx(col + delta, fil) else idx(col, fil + delta)
    }

    // ¿Cabe el barco dentro del tablero?
    fun cabe(): Boolean {
        // Checking the head first rejects negative coordinates, which the length test alone would
        // let through.
        if (!dentro(col, fil)) return false
        // The exclusive end must fit: a 5-long ship at column 5 ends at column 9 and fits, at
        // column 6 it does not.
        return if (horizontal) col + pieza.largo <= LADO else fil + pieza.largo <= LADO
    }
}
