package com.dorvoto.juegos.ajedrez

/** Modos de reloj. */
enum class ModoReloj(val etiqueta: String) {
  /**
   * Labels are shown to the user, so they are in Spanish.
   */
  LIBRE("Libre"),
  POR_JUGADA("Por jugada"),  // N segundos por jugada
  POR_JUGADOR("Por jugador"),// N segundos por jugador
}
