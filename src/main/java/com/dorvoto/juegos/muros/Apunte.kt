package com.dorvoto.juegos.muros

/** Una línea del cuaderno: qué se jugó y quién (`jugador` 0 o 1). */
data class Apunte(val jugador: Int, val texto: String)
