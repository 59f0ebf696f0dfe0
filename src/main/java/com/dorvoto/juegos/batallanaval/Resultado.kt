package com.dorvoto.juegos.batallanaval

/** El resultado de un disparo sobre un tablero. */
enum class Resultado { AGUA, TOCADO, HUNDIDO }
