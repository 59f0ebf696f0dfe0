package com.dorvoto.juegos.batallanaval

/** Marca del radar que tú vas construyendo (y, en tu propio mar, lo que ves de los disparos
 * que te han hecho). [NADA] es casilla por explorar; lo demás la tiñe el disparo. */
enum class Marca { NADA, AGUA, TOCADO, HUNDIDO }
