package com.dorvoto.juegos.ajedrez

/** Ordena las jugadas por pieza de corona, de mayor a menor. */
class CoronaDescendente : Comparator<Jugada> {
  /**
   * Arguments are swapped to get descending order, so queen (5) comes before knight (2) and
   * non-promotions (0) come last.
   */
  override fun compare(a: Jugada, b: Jugada) = compareValues(b.corona, a.corona)
}
