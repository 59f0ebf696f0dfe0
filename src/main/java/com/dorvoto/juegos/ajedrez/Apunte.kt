package com.dorvoto.juegos.ajedrez

/** Una línea del registro de texto: jugadas de un lado. */
data class Apunte(val color: Int, val texto: String)
