package com.dorvoto.juegos.racimo

/**
 * Qué pasó al poner una piedra.
 */
enum class Puesta { LIMPIA, RACIMO, FUERA, NO_TOCA }
