package com.dorvoto.juegos.chinas

/** Un texto anotado junto al jugador al que corresponde. */
data class Apunte(val jugador: Int, val texto: String)
