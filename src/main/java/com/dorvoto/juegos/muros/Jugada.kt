package com.dorvoto.juegos.muros

/** Las dos jugadas posibles, tal como lo ven los demás (nombre en notación de tablero). */
sealed interface Jugada {
    /**
     * The side length is needed because a move only stores the cell number, not its column and
     * row.
     */
    fun nombre(lado: Int): String
    data class Mover(val casilla: Int) : Jugada {
        override fun nombre(lado: Int) = nombreCasilla(casilla, lado)
    }
    data class Poner(val muro: Muro) : Jugada {
        override fun nombre(lado: Int) = muro.nombre()
    }
}
