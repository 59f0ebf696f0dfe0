package com.dorvoto.juegos.backgammon

/** La jugada completa que cada uno elige antes de cerrar el turno. */
data class Jugada(val pasos: List<Paso>) {
    val cuantosDados: Int get() = pasos.size
    fun texto(): String = pasos.joinToString(" ") { it.texto() }

    /** El tablero al aplicar todos los pasos sobre `t` (para simular sin tocar el real). */
    fun aplicarSobre(t: Tablero, jugador: Int): Tablero =
        pasos.fold(t) { sim, paso -> sim.conMovimiento(jugador, paso.desde, paso.hasta) }
}
