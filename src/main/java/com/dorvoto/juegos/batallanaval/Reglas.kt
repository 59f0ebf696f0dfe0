package com.dorvoto.juegos.batallanaval

import kotlin.random.Random

/**
 * Tablero de Batalla Naval: 10x10 = 100 casillas.
 *
 * - Las columnas son letras (A-J de izq a der), las filas son números (1-10 de arriba a abajo).
 * - Por dentro se guarda como un número simple: idx = fila * 10 + columna (0-99).
 */

const val LADO = 10
const val CASILLAS = LADO * LADO

fun colDe(i: Int): Int = i % LADO
fun filDe(i: Int): Int = i / LADO

/** Nombre legible tipo "B4" (columna letra + fila número). */
fun nombreCasilla(i: Int): String =
    "${('A' + colDe(i))}${filDe(i) + 1}"

fun dentro(col: Int, fil: Int): Boolean =
    col in 0 until LADO && fil in 0 until LADO

/**
 * Inverse of colDe/filDe. For example, column 3, row 4 gives index 43.
 */
fun idx(col: Int, fil: Int): Int = fil * LADO + col

/** ¿Dos barcos se traslapan? Si `sinTocarse`, tampoco pueden estar en casillas vecinas. */
fun chocan(a: Barco, b: Barco, sinTocarse: Boolean): Boolean {
    val sb = b.casillas.toSet()
    for (i in a.casillas) {
        if (i in sb) return true
        if (sinTocarse) {
            for (dc in -1..1) for (df in -1..1) {
                // Checks all 8 neighbours and the cell itself, so diagonal contact also counts as
                // touching.
                val c = colDe(i) + dc; val f = filDe(i) + df
                if (dentro(c, f) && idx(c, f) in sb) return true
            }
        }
    }
    return false
}

/** ¿Puedo poner este barco sin chocar con ninguno de los ya colocados? */
fun sePuedePoner(barco: Barco, puestos: List<Barco>, op: Opciones): Boolean {
    if (!barco.cabe()) return false
    // A ship with the same piece id is skipped, so re-placing a piece does not collide with its
    // own previous position.
    return puestos.none { it.pieza.id != barco.pieza.id && chocan(barco, it, op.sinTocarse) }
}

/**
 * Intenta colocar toda la flota a la vez: genera una disposición al azar y si queda algún
 * barco sin sitio tras 200 intentos, la descarta y vuelve a empezar, hasta 400 veces.
 * Devuelve los barcos ordenados por id de pieza, o null si no lo logra.
 *
 * [conCriterio] = además exige una disposición "de revista" (salvo en los últimos intentos).
 *
 * [azar]: la colocación sale de este generador.
 */
fun colocarAlAzar(op: Opciones, azar: Random = Random.Default, conCriterio: Boolean = true): List<Barco>? {
    repeat(400) { intento ->
        val puestos = mutableListOf<Barco>()
        // Longest pieces go first. `all` abandons the layout at the first piece that gets no spot
        // in 200 tries.
        val ok = op.flota.piezas().sortedByDescending { it.largo }.all { pieza ->
            (1..200).any {
                val h = azar.nextBoolean()
                // Limits the start so the ship fits on the board. For example, largo 4 allows
                // starts 0 to 6.
                val c = if (h) azar.nextInt(LADO - pieza.largo + 1) else azar.nextInt(LADO)
                val f = if (h) azar.nextInt(LADO) else azar.nextInt(LADO - pieza.largo + 1)
                val b = Barco(pieza, c, f, h)
                if (sePuedePoner(b, puestos, op)) { puestos += b; true } else false
            }
        }
        // El intento se queda si es legal y, además (salvo pasado el intento 300), es "de revista":
        // no más de la mitad de los barcos en el borde y repartidos en al menos 3 cuadrantes.
        if (ok && (!conCriterio || intento > 300 || esBuenaColocacion(puestos))) {
            return puestos.sortedBy { it.pieza.id }
        }
    }
    return null
}

/** Disposición "de revista": poco pegada al borde y repartida en al menos 3 cuadrantes del tablero. */
private fun esBuenaColocacion(barcos: List<Barco>): Boolean {
    // With fewer than 3 ships, three quadrants may be impossible, so any legal layout is accepted.
    if (barcos.size < 3) return true
    // No más de la mitad de los barcos pegados por completo al borde
    val enElBorde = barcos.count { b -> b.casillas.all { c -> colDe(c) == 0 || colDe(c) == LADO-1 || filDe(c) == 0 || filDe(c) == LADO-1 } }
    // Uses integer division, so with 5 ships at most 2 may lie fully on the edge.
    if (enElBorde > barcos.size / 2) return false
    // Los barcos deben salpicar al menos 3 cuadrantes del tablero, no encerrarse en uno
    val cuadrantes = barcos.flatMap { it.casillas }
        .map { c -> (if (colDe(c) < LADO/2) 0 else 1) + (if (filDe(c) < LADO/2) 0 else 2) }
        .toSet()
    return cuadrantes.size >= 3
}
