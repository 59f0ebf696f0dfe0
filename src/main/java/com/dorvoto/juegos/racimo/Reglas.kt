package com.dorvoto.juegos.racimo

// Medidas de la mesa, en unidades de [ESCALA].
const val ESCALA = 10000
const val SEMI_ANCHO = 10000
const val SEMI_ALTO = 8000
const val CABE_ANCHO = 8900
const val CABE_ALTO = 6900
const val RADIO = 1100
const val PEGA = 3000
const val PIEDRAS = 24

// De cuántos se juega, y las piedras de cada uno:
//
//   2 → 12     3 → 8     4 → 6
val DE_CUANTOS = listOf(2, 3, 4)

/**
 * Only 2, 3 or 4 players; any other count throws. The 24 stones are always split evenly, for
 * example 3 players get 8 each.
 */
fun piedrasPorJugador(jugadores: Int) = when (jugadores) {
    2 -> 12; 3 -> 8; 4 -> 6; else -> throw IllegalArgumentException("Racimo de $jugadores no existe")
}

/** Una jugada, hablada: «x,y». Ver [puestaDeTexto] para lo que la oye. */
fun textoDePuesta(x: Int, y: Int) = "$x,$y"

/**
 * Y vuelve a coordenadas; `null` si el texto no es «x,y» con dos enteros.
 */
fun puestaDeTexto(t: String): Pair<Int, Int>? {
    // "3,4" gives (3, 4); " 3 , 4 " also works thanks to the trims; "3,4,5" or "3,x" give null.
    val partes = t.trim().split(",")
    if (partes.size != 2) return null
    return (partes[0].trim().toIntOrNull() ?: return null) to
        (partes[1].trim().toIntOrNull() ?: return null)
}

/** Turnos máximos de una partida: 60 por jugador. */
fun topeDeTurnos(jugadores: Int) = jugadores * 60
