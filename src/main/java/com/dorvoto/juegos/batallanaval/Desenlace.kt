package com.dorvoto.juegos.batallanaval

// Cómo terminó la partida.
enum class Desenlace { GANE, PERDI, ABANDONO }
