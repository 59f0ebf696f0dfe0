package com.dorvoto.juegos.backgammon

/**
 * Un apunte del tablero de jugadas: qué jugó cada uno.
 */
data class ApunteBg(val jugador: Int, val texto: String)
