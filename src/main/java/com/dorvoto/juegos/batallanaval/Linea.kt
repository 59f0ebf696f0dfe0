package com.dorvoto.juegos.batallanaval

// Lo que cuenta el diario de la batalla.
data class Linea(val mia: Boolean, val texto: String)
