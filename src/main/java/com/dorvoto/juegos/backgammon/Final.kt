package com.dorvoto.juegos.backgammon

/** Cómo acaba el partido cuando alguien saca todas las fichas (off). */
enum class Final { SIGUE, SENCILLA, GAMMON, BACKGAMMON }
