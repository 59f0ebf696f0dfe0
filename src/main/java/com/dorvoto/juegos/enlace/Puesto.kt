package com.dorvoto.juegos.enlace

/** Una fila de la sala. */
data class Puesto(
    val sitio: Int,
    val nombre: String,
    val listo: Boolean,
    val soyYo: Boolean = false,
    val esAnfitrion: Boolean = false,
)
