package com.dorvoto.juegos.muros

/** Qué va a hacer el próximo toque en el tablero. */
enum class ModoToque { MOVER, MURO }
