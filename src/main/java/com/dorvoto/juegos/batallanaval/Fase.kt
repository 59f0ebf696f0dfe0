package com.dorvoto.juegos.batallanaval

// En qué punto está la partida.
enum class Fase { COLOCANDO, ESPERANDO_AL_OTRO, JUGANDO, FIN }
