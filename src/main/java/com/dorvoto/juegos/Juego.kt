package com.dorvoto.juegos

/** Un juego; [listo] indica si ya se puede jugar. */
data class Juego(
    val clave: String,
    val nombre: String,
    val descripcion: String,
    val emblema: String,
    val listo: Boolean = true,
)
