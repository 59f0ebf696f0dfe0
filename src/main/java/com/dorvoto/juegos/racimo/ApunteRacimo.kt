package com.dorvoto.juegos.racimo

/**
 * Un apunte de texto de un jugador.
 */
data class ApunteRacimo(val jugador: Int, val texto: String)
