package com.dorvoto.juegos.muros

/** Sentido de un muro. */
enum class Sentido { HORIZONTAL, VERTICAL }
