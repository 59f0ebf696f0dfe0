/*
 * Defines the two fleet choices, each with a display label and a description; piezas() builds its
 * ships, numbered from 0, and casillasTotales() adds up their lengths.
 */
package com.dorvoto.juegos.batallanaval

enum class Flota(val etiqueta: String, val explicacion: String) {
    /**
     * The counts in explicacion are typed by hand and must match piezas(): 5+4+3+3+2 = 17.
     */
    ESTANDAR("Clásica", "5 barcos, 17 casillas. La de toda la vida"),
    RUSA("Rusa", "10 barcos, 20 casillas. Los barcos no se tocan");

    fun piezas(): List<Pieza> = when (this) {
        ESTANDAR -> listOf(
            Pieza(0, "Portaaviones", 5),
            Pieza(1, "Acorazado", 4),
            Pieza(2, "Submarino", 3),
            Pieza(3, "Destructor", 3),
            Pieza(4, "Lancha", 2),
        )
        RUSA -> listOf(
            // Uno de cuatro, dos de tres, tres de dos y cuatro de uno.
            Pieza(0, "Acorazado", 4),
            Pieza(1, "Crucero", 3),
            Pieza(2, "Crucero", 3),
            Pieza(3, "Destructor", 2),
            Pieza(4, "Destructor", 2),
            Pieza(5, "Destructor", 2),
            Pieza(6, "Submarino", 1),
            Pieza(7, "Submarino", 1),
            Pieza(8, "Submarino", 1),
            Pieza(9, "Submarino", 1),
        )
    }

    /**
     * Builds a new list on every call; for RUSA it gives 4+3+3+2+2+2+1+1+1+1 = 20.
     */
    fun casillasTotales(): Int = piezas().sumOf { it.largo }
}
