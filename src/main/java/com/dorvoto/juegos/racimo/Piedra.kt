package com.dorvoto.juegos.racimo

/** Una piedra ya puesta. `de` es de quién es. */
data class Piedra(val x: Int, val y: Int, val de: Int)
