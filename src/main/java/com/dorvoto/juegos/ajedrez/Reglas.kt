package com.dorvoto.juegos.ajedrez

/*
 * Reglas de ajedrez sobre un tablero 0x88: índice = fila * 16 + columna, y una casilla
 * está fuera del tablero si tiene encendido alguno de los bits 0x88.
 */

const val VACIO = 0
const val PEON = 1
const val CABALLO = 2
const val ALFIL = 3
const val TORRE = 4
const val DAMA = 5
const val REY = 6
const val BLANCO = 0
const val NEGRO = 8

// Derechos de enroque, como bits.
const val BLANCO_CORTO = 1
const val BLANCO_LARGO = 2
const val NEGRO_CORTO = 4
const val NEGRO_LARGO = 8

fun hayPieza(p: Int) = p != VACIO
/**
 * Color lives in bit 8 and type in the low three bits. White queen is 5, black queen is 13.
 */
fun colorDe(p: Int) = p and 8
fun tipoDe(p: Int) = p and 7

// ── Coordenadas que SÍ caben en papel ──────────────────────────────────────────────
fun filDe(s: Int) = s shr 4          // 0..7 de abajo hacia arriba
fun colDe(s: Int) = s and 0x0F       // 0..7 de la izquierda
fun casilla(col: Int, fil: Int) = fil * 0x10 + col
/**
 * Example: h1 is 0x07. Adding +0x01 gives 0x08, which has bit 0x08 set, so it is off the board. It
 * does not wrap to a2.
 */
fun fuera(s: Int) = (s and 0x88) != 0 // algún bit 0x88 encendido = se salió del tablero

/**
 * Each jump is rows times 0x10 plus columns. +0x21 is two rows up and one column right; +0x0E is
 * one row up and two left.
 */
val SALTOS_CABALLO = intArrayOf(+0x21, +0x1F, +0x12, +0x0E, -0x21, -0x1F, -0x12, -0x0E)
val PASOS_REY      = intArrayOf(+0x01, -0x01, +0x10, -0x10, +0x11, -0x11, +0x0F, -0x0F)
val RECTAS         = intArrayOf(+0x01, -0x01, +0x10, -0x10)
val DIAGONALES     = intArrayOf(+0x11, -0x11, +0x0F, -0x0F)

fun valorDePieza(tipo: Int): Int = when (tipo) {
    PEON -> 1
    CABALLO, ALFIL -> 3
    TORRE -> 5
    DAMA -> 9
    else -> 0
}

// ── FEN: letras de las piezas ───────────────────────────────────────────────────────
fun letraDe(pieza: Int): Char {
    val c = when (tipoDe(pieza)) {
        PEON -> 'p'; CABALLO -> 'n'; ALFIL -> 'b'; TORRE -> 'r'; DAMA -> 'q'; REY -> 'k'
        else -> ' '
    }
    return if (colorDe(pieza) == BLANCO) c.uppercaseChar() else c
}

fun piezaDeLetra(c: Char): Int {
    val tipo = when (c.lowercaseChar()) {
        'p' -> PEON; 'n' -> CABALLO; 'b' -> ALFIL; 'r' -> TORRE; 'q' -> DAMA; 'k' -> REY
        else -> return VACIO
    }
    // Uppercase means white, as in FEN. 'Q' gives 5, 'q' gives 13.
    return tipo or if (c.isUpperCase()) BLANCO else NEGRO
}

/**
 * The leading "" forces string building rather than Char arithmetic. 0x34 gives "e4".
 */
fun nombreCasilla(s: Int) = "" + ('a' + colDe(s)) + (1 + filDe(s))
fun casillaDeNombre(t: String): Int {
    if (t.length < 2) return -1
    // Example: "e4" gives column 4, row 3, square 0x34. Any character after the second is ignored.
    val col = t[0] - 'a'; val fil = t[1] - '1'
    if (col !in 0..7 || fil !in 0..7) return -1
    return casilla(col, fil)
}

// ── perft: cuenta las posiciones alcanzables hasta cierta profundidad, para probar el
// generador de jugadas ─────────────────────────────────────────────────────────────────
fun perft(t: Tablero, profundidad: Int): Long {
    if (profundidad == 0) return 1L
    val jugadas = t.jugadasLegales()
    // At depth 1 the moves are counted without making them, which saves one hacer/deshacer per
    // leaf.
    if (profundidad == 1) return jugadas.size.toLong()
    var total = 0L
    for (j in jugadas) {
        // Every hacer is paired with deshacer, so the board comes back exactly as it was passed
        // in.
        t.hacer(j)
        total += perft(t, profundidad - 1)
        t.deshacer()
    }
    return total
}

fun perftPorJugada(t: Tablero, profundidad: Int): Map<String, Long> {
    // LinkedHashMap keeps moves in generation order. Each value is perft one level below that
    // move, and the values add up to perft(t, profundidad).
    val r = LinkedHashMap<String, Long>()
    for (j in t.jugadasLegales()) {
        t.hacer(j)
        r[j.larga()] = perft(t, profundidad - 1)
        t.deshacer()
    }
    return r
}
