package com.dorvoto.juegos.ajedrez

/** Cómo es una jugada. */
enum class Clase { NORMAL, DOBLE, AL_PASO, ENROQUE_CORTO, ENROQUE_LARGO }
