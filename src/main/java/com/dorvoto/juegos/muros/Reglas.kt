package com.dorvoto.juegos.muros

/**
 * Walls sit on the crossings between cells, so a 9-wide board has 8 per row and column.
 */
fun cruces(lado: Int) = lado - 1
fun dentro(col: Int, fil: Int, lado: Int) = col in 0 until lado && fil in 0 until lado
fun idx(col: Int, fil: Int, lado: Int) = fil * lado + col
fun colDe(i: Int, lado: Int) = i % lado
fun filDe(i: Int, lado: Int) = i / lado

/** Índice de casilla → su nombre, como "e4". */
fun nombreCasilla(i: Int, lado: Int): String = "${('a' + colDe(i, lado))}${filDe(i, lado) + 1}"

/**
 * Texto → jugada, o null si no se entiende.
 *   "e4"  → sube a e4   ·   "e4h" → muro horizontal nacido en e4
 */
fun jugadaDeTexto(texto: String, lado: Int): Jugada? {
    // Parsing reads the first two characters as a column letter and a single-digit row, so "e4" on
    // 9×9 gives col 4, fil 3, index 31.
    val t = texto.trim().lowercase()
    if (t.length < 2) return null
    val col = t[0] - 'a'
    val fil = t[1] - '1'
    if (t.length == 2 && dentro(col, fil, lado)) return Jugada.Mover(idx(col, fil, lado))
    // A wall starting point must leave room for its second cell, hence the limit of cruces, not
    // lado.
    if (t.length == 3 && col in 0 until cruces(lado) && fil in 0 until cruces(lado)) {
        return when (t[2]) {
            'h' -> Jugada.Poner(Muro(col, fil, Sentido.HORIZONTAL))
            'v' -> Jugada.Poner(Muro(col, fil, Sentido.VERTICAL))
            else -> null
        }
    }
    return null
}
