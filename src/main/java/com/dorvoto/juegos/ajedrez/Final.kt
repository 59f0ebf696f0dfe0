package com.dorvoto.juegos.ajedrez

enum class Final {
  /**
   * SIGUE is the only value in which the game continues.
   */
  SIGUE, MATE, AHOGADO,
  TABLAS_MATERIAL, TABLAS_50, TABLAS_REPETICION,
  /** Alguien abandonó la partida. */
  ABANDONO,
}
