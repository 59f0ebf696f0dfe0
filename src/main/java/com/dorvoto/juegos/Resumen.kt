package com.dorvoto.juegos

/** Totales calculados sobre un juego. */
data class Resumen(
    val jugadas: Int = 0,
    val ganadas: Int = 0,
    val perdidas: Int = 0,
    val mejor: Int? = null
)
