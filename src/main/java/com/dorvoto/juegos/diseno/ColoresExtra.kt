package com.dorvoto.juegos.diseno

import androidx.compose.ui.graphics.Color

/**
 * Colores propios del juego (tablero, estados de celda) que el esquema
 * normal de Material no trae. Se acceden vía el CompositionLocal
 * [LocalExtra].
 */
data class ColoresExtra(
    /** Fondo del tablero. */
    val mar: Color,
    /** Agua del tablero. */
    val agua: Color,
    /** Barco tocado. */
    val tocado: Color,
    /** Barco hundido. */
    val hundido: Color,
    /** Color del casco. */
    val casco: Color,
    /** Tinta secundaria (texto tenue). */
    val tenue: Color,
    /** Tono "bien hecho". */
    val bien: Color,
)
