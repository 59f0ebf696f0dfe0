package com.dorvoto.juegos.backgammon

// -----------------------------------------------------------------------------
//  El reglamento. Todo lo que sabe el juego sobre como se mueve y se respeta.
// -----------------------------------------------------------------------------

const val BLANCAS = 0
const val NEGRAS  = 1

/** Origen fantasma: la barra. */
const val BARRA = -1
/** Destino fantasma: fuera del tablero (bear-off). */
const val FUERA = -2

/** Busca la jugada legal cuyo texto coincide con [texto]; null si no hay ninguna. */
fun jugadaDeTexto(texto: String, t: Tablero, jugador: Int, d1: Int, d2: Int): Jugada? {
    val canonico = texto.trim()
    return jugadasLegales(t, jugador, d1, d2).firstOrNull { it.texto() == canonico }
}

/** Todas las secuencias legales de pasos para un tirón de [d1] y [d2]. */
fun jugadasLegales(t: Tablero, jugador: Int, d1: Int, d2: Int): List<Jugada> {
    val crudas = ArrayList<Jugada>()
    if (d1 == d2) {
        // Doubles play four times, so the same die value is explored four steps deep.
        explorar(t, jugador, List(4) { d1 }, 0, ArrayList(), crudas)
    } else {
        // Both orders are explored because playing one die first can enable or block the other.
        explorar(t, jugador, listOf(d1, d2), 0, ArrayList(), crudas)
        explorar(t, jugador, listOf(d2, d1), 0, ArrayList(), crudas)
    }

    // Regla: si alguna secuencia usa ambos dados, esa es la unica jugable.
    // Si no, el jugador queda obligado a mover el dado mas alto que pueda.
    val maximo = crudas.maxOf { it.cuantosDados }
    var legales = crudas.filter { it.cuantosDados == maximo }
    // Only when just one die can be played: prefer sequences using the higher die, falling back to
    // any if none does.
    if (maximo == 1 && d1 != d2) {
        val mayor = maxOf(d1, d2)
        val forzadas = legales.filter { it.pasos[0].dado == mayor }
        if (forzadas.isNotEmpty()) legales = forzadas
    }

    // Exploring both die orders can yield identical step lists; the set keeps the first of each.
    val vistas = HashSet<List<Paso>>()
    return legales.filter { vistas.add(it.pasos) }
}

/** Jugadas legales deduplicadas por tablero resultante (para mostrar). */
fun jugadasDistintas(t: Tablero, jugador: Int, d1: Int, d2: Int): List<Jugada> {
    val vistos = HashSet<String>()
    return jugadasLegales(t, jugador, d1, d2).filter {
        // Different step sequences that reach the same board collapse to one entry here.
        vistos.add(it.aplicarSobre(t, jugador).huella())
    }
}

private fun explorar(
    t: Tablero,
    jugador: Int,
    dados: List<Int>,
    cual: Int,
    hechos: ArrayList<Paso>,
    salen: ArrayList<Jugada>
) {
    // All dice used: record a copy, since hechos is reused and backtracked.
    if (cual >= dados.size) {
        salen.add(Jugada(hechos.toList()))
        return
    }
    val dado = dados[cual]
    var siguioAlguno = false
    for (origen in t.origenesPosibles(jugador)) {
        val destino = t.aDondeVa(jugador, origen, dado) ?: continue
        hechos.add(Paso(origen, destino, dado))
        // conMovimiento returns a new board, so t is unchanged for the next origin.
        explorar(t.conMovimiento(jugador, origen, destino), jugador, dados, cual + 1, hechos, salen)
        hechos.removeAt(hechos.size - 1)
        siguioAlguno = true
    }
    // A dead end records the partial sequence; its shorter length lets the maximum filter discard
    // it when a longer one exists.
    if (!siguioAlguno) salen.add(Jugada(hechos.toList()))
}

/** ¿Como termino la partida? Devuelve el ganador y el resultado; (-1, SIGUE) si no ha terminado. */
fun comoTermino(t: Tablero, variante: Variante = Variante.NORMAL): Pair<Int, Final> {
    for (j in 0..1) {
        if (t.fuera[j] < variante.fichas) continue
        val rival = elOtro(j)
        // If the rival has borne off at least one checker, the result is a single game.
        if (t.fuera[rival] > 0) return j to Final.SENCILLA
        // A rival checker on the bar or in the winner's home board makes it a backgammon.
        val cargado = t.barra[rival] > 0 || casaDe(j).any { t.cuantas(it, rival) > 0 }
        return j to if (cargado) Final.BACKGAMMON else Final.GAMMON
    }
    return -1 to Final.SIGUE
}

/** El valor "de fabrica" del resultado. */
fun valorDe(final: Final): Int = when (final) {
    Final.SENCILLA    -> 1
    Final.GAMMON      -> 2
    Final.BACKGAMMON  -> 3
    Final.SIGUE       -> 0
}

/**
 * Valid only for 0 and 1: 0 gives 1, 1 gives 0.
 */
fun elOtro(jugador: Int): Int = 1 - jugador

/** Hacia donde avanza cada color: las blancas hacia el punto 1, las negras hacia el 24. */
fun haciaDonde(jugador: Int): Int = if (jugador == BLANCAS) -1 else 1

/** A que punto entra una ficha de la barra con ese dado (fila de entrada). */
fun entradaDesdeLaBarra(jugador: Int, dado: Int): Int = if (jugador == BLANCAS) 25 - dado else dado

/** Lo que le falta a esa ficha para llegar fuera. */
fun loQueLeFalta(jugador: Int, punto: Int): Int =
    if (punto == BARRA) 25 else (if (jugador == BLANCAS) punto else 25 - punto)

/** La casa de ese color, por donde se recogen las fichas para sacarlas. */
fun casaDe(jugador: Int): IntRange =
    if (jugador == BLANCAS) 1..6 else 19..24
