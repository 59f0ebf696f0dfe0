package com.dorvoto.juegos.ajedrez

import androidx.compose.runtime.mutableIntStateOf

/**
 * Relojes por lado, en décimas de segundo. Si [Reloj.hayReloj] es falso, nada cuenta.
 *
 * El estado son `State` para que la pantalla se pinte sola cuando baje el tiempo.
 */
class Cronometro(val reloj: Reloj) {
  // [0]=blancas  [1]=negras
  private val decimas = List(2) { mutableIntStateOf(reloj.segundos * 10) }

  /**
   * Whole seconds, truncated: 15 tenths gives 1.
   */
  fun quedan(color: Int) = decimas[idx(color)].intValue / 10
  fun quedanDecimas(color: Int) = decimas[idx(color)].intValue
  fun seAcabo(color: Int) = decimas[idx(color)].intValue <= 0

  /** Descuenta una décima al color dado, sin bajar de cero. */
  fun tic(color: Int) {
    if (!reloj.hayReloj) return
    // Stops at zero so seAcabo stays true and the text never shows a negative time.
    if (decimas[idx(color)].intValue > 0) decimas[idx(color)].intValue--
  }

  /** Al terminar una jugada, en modo por jugada, reinicia el tiempo del que jugó. */
  fun jugo(color: Int) {
    if (reloj.modo == ModoReloj.POR_JUGADA) {
      // Only per-move mode refills; in per-player mode the remaining time carries over.
      decimas[idx(color)].intValue = reloj.segundos * 10
    }
  }

  /** Texto M:SS o, por debajo de 20 segundos, segundos con décimas. */
  fun texto(color: Int): String {
    val d = decimas[idx(color)].intValue
    val sg = d / 10
    // 754 tenths is 75 s, shown "1:15"; 154 tenths is shown "15,4".
    return if (sg >= 20) "%d:%02d".format(sg / 60, sg % 60) else "%d,%d".format(sg, d % 10)
  }

  /**
   * Any value other than 0 counts as black, so an unexpected color never goes out of range.
   */
  private fun idx(color: Int) = if (color == 0) 0 else 1
}
