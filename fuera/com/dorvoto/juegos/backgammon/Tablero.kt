package com.dorvoto.juegos.backgammon

// -----------------------------------------------------------------------------
//  El tablero
// -----------------------------------------------------------------------------

/**
 * Estado posicional completo del tablero.
 *
 * Los puntos van de 1 a 24 en puntos[]: positivo son fichas blancas, negativo
 * negras. Las casas van por separado: barra[], fuera[].
 *
 * Los arrays son mutables; los movimientos trabajan sobre una copia.
 */
class Tablero private constructor(
    val puntos: IntArray,
    val barra: IntArray,
    val fuera: IntArray
) {
    /**
     * Copies every array so moves never touch the original board.
     */
    fun copia(): Tablero = Tablero(puntos.copyOf(), barra.copyOf(), fuera.copyOf())

    /** Fichas del jugador en un punto (BARRA = las de la barra). */
    fun cuantas(punto: Int, jugador: Int): Int {
        if (punto == BARRA) return barra[jugador]
        if (punto !in 1..24) return 0
        // Index 0 of puntos is never used; points run 1..24.
        val s = puntos[punto]
        return if (jugador == BLANCAS) maxOf(s, 0) else maxOf(-s, 0)
    }

    fun cerradoPara(punto: Int, jugador: Int): Boolean =
        punto in 1..24 && cuantas(punto, elOtro(jugador)) >= 2

    fun hayBlotDe(punto: Int, rival: Int): Boolean =
        cuantas(punto, rival) == 1

    /** Total de fichas del jugador: en los puntos, en la barra y fuera. */
    fun totalDe(jugador: Int): Int {
        var suma = barra[jugador] + fuera[jugador]
        for (p in 1..24) suma += cuantas(p, jugador)
        return suma
    }

    fun todasEnCasa(jugador: Int): Boolean {
        if (barra[jugador] > 0) return false
        val casa = casaDe(jugador)
        for (p in 1..24) if (p !in casa && cuantas(p, jugador) > 0) return false
        return true
    }

    /** Pip: cuantos puntos faltan para sacar todas las fichas. Menor es mejor. */
    fun pip(jugador: Int): Int {
        // Each checker on the bar weighs 25 pips.
        var pip = barra[jugador] * 25
        for (p in 1..24) pip += cuantas(p, jugador) * loQueLeFalta(jugador, p)
        return pip
    }

    fun elMasAtrasado(jugador: Int): Int {
        if (barra[jugador] > 0) return BARRA
        // Stays -1 when the player has no checkers on the board or bar, e.g. all borne off.
        var peor = -1
        var faltaMayor = -1
        for (p in 1..24) {
            if (cuantas(p, jugador) == 0) continue
            val falta = loQueLeFalta(jugador, p)
            if (falta > faltaMayor) { peor = p; faltaMayor = falta }
        }
        return peor
    }

    /** Firma canonica del tablero para deduplicar. */
    fun huella(): String = buildString {
        // The sign of each point already encodes colour, so both players fit in one number.
        for (p in 1..24) append(puntos[p]).append(',')
        append('b').append(barra[BLANCAS]).append('/').append(barra[NEGRAS])
        append('f').append(fuera[BLANCAS]).append('/').append(fuera[NEGRAS])
    }

    fun conMovimiento(jugador: Int, desde: Int, hasta: Int): Tablero {
        val t = copia()
        // Does not check legality; callers must pass a move obtained from aDondeVa.
        if (desde == BARRA) t.barra[jugador]-- else t.puntos[desde] -= signoDe(jugador)
        if (hasta == FUERA) { t.fuera[jugador]++; return t }
        val rival = elOtro(jugador)
        // Hitting a lone rival checker: clear the point and send it to the bar before adding our
        // own.
        if (t.cuantas(hasta, rival) == 1) { t.puntos[hasta] = 0; t.barra[rival]++ }
        t.puntos[hasta] += signoDe(jugador)
        return t
    }

    /** A donde va UNA ficha que ese jugador mueve con un dado. null = no se puede. */
    fun aDondeVa(jugador: Int, desde: Int, dado: Int): Int? {
        if (dado !in 1..6) return null
        // A checker on the bar must enter before any other checker may move.
        if (barra[jugador] > 0 && desde != BARRA) return null

        if (desde == BARRA) {
            if (barra[jugador] == 0) return null
            val entrada = entradaDesdeLaBarra(jugador, dado)
            return if (cerradoPara(entrada, jugador)) null else entrada
        }
        if (desde !in 1..24 || cuantas(desde, jugador) == 0) return null

        // White subtracts and black adds: white 8 with a 3 goes to 5, black 8 with a 3 goes to 11.
        val hacia = desde + haciaDonde(jugador) * dado
        if (hacia in 1..24) return if (cerradoPara(hacia, jugador)) null else hacia

        // Se pasa del borde: solo es legal si es bear-off.
        if (!todasEnCasa(jugador)) return null
        // Bearing off: white on 4 needs exactly 4; a 6 is also allowed there if no white checker
        // sits on 5 or 6.
        val falta = loQueLeFalta(jugador, desde)
        if (dado == falta) return FUERA
        if (dado < falta) return null
        // Sobra dado: solo si no hay fichas MAS atras que esta.
        for (p in casaDe(jugador)) {
            if (loQueLeFalta(jugador, p) > falta && cuantas(p, jugador) > 0) return null
        }
        return FUERA
    }

    /** Los puntos desde donde ese jugador puede estar moviendo. */
    fun origenesPosibles(jugador: Int): List<Int> {
        if (barra[jugador] > 0) return listOf(BARRA)
        return (1..24).filter { cuantas(it, jugador) > 0 }
    }

    private fun signoDe(jugador: Int): Int = if (jugador == BLANCAS) 1 else -1

    companion object {
        /**
         * Size 25 so points can be indexed 1..24 directly.
         */
        fun vacio() = Tablero(IntArray(25), IntArray(2), IntArray(2))

        fun deSalida(variante: Variante = Variante.NORMAL): Tablero {
            val t = vacio()
            val ocupados = when (variante) {
                Variante.NORMAL -> listOf(24 to 2, 13 to 5, 8 to 3, 6 to 5)
                // Hypergammon: un puñado de fichas al fondo del juego, nada más
                Variante.RAPIDA -> listOf(24 to 1, 23 to 1, 22 to 1)
            }
            for ((p, q) in ocupados) {
                t.puntos[p] += q
                // Black mirrors white: white's 24 is black's 1, so every layout is symmetric.
                t.puntos[25 - p] -= q
            }
            return t
        }
    }
}
