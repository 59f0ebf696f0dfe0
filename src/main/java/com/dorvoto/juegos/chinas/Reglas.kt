package com.dorvoto.juegos.chinas

/** Las seis direcciones de un hueco a sus vecinos. */
val DIRECCIONES: List<Pair<Int, Int>> = listOf(
    1 to 0, -1 to 0, 0 to 1, 0 to -1, 1 to -1, -1 to 1,
)

/**
 * The only allowed player counts, the same ones the homes function below accepts.
 */
val DE_CUANTOS = listOf(2, 3, 4, 6)

/** Lee "0-5" o "1-5-8" y lo convierte en una jugada; con menos de dos números, null. */
fun jugadaDeTexto(t: String): Jugada? {
    // Parts that are not numbers are silently dropped, so "1-x-8" is read as "1-8".
    val pasos = t.trim().split("-").mapNotNull { it.toIntOrNull() }
    return if (pasos.size >= 2) Jugada(pasos) else null
}

/** Qué casa es la suya para cada número de jugadores. */
fun casasPara(jugadores: Int): List<Int> = when (jugadores) {
    2 -> listOf(0, 1)
    3 -> listOf(0, 2, 5)
    // The order matters: position i in this list is player i's home, so with four players, player
    // 1 gets home 4.
    4 -> listOf(0, 4, 1, 5)
    6 -> listOf(0, 4, 2, 1, 5, 3)
    else -> throw IllegalArgumentException("Damas chinas de $jugadores no existe")
}
