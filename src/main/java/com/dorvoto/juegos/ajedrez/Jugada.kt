package com.dorvoto.juegos.ajedrez

/**
 * Una jugada. `corona` es la pieza elegida al coronar (0 si no corona).
 */
data class Jugada(
  val desde: Int,
  val hasta: Int,
  val clase: Clase = Clase.NORMAL,
  val corona: Int = 0,
) {
  /** Formato UCI largo ("e2e4", "e7e8q"). */
  fun larga(): String {
    val s = nombreCasilla(desde) + nombreCasilla(hasta)
    // Maps 5, 4, 3, 2 to q, r, b, n; any other value, including 0, adds no letter.
    return s + when (corona) {
      DAMA -> "q"; TORRE -> "r"; ALFIL -> "b"; CABALLO -> "n"; else -> ""
    }
  }
}
