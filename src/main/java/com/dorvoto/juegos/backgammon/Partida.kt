package com.dorvoto.juegos.backgammon

import kotlin.random.Random

/**
 * La tirada de salida: un dado por jugador, repitiendo mientras empaten.
 *
 * Devuelve qué color empieza (0 si el primer dado es el mayor, 1 si no)
 * y los dos dados que han salido, que son los de su primer turno.
 */
fun tiradaDeSalida(azar: Random = Random.Default): Pair<Int, IntArray> {
    var a = azar.nextInt(1, 7)
    var b = azar.nextInt(1, 7)
    // Both dice are rolled again on a tie, since a tie cannot decide who starts.
    while (a == b) {
        a = azar.nextInt(1, 7)
        b = azar.nextInt(1, 7)
    }
    val quien = if (a > b) 0 else 1
    // The two dice are also the first turn's roll, in order: the first die is color 0's and the
    // second is color 1's.
    return quien to intArrayOf(a, b)
}
