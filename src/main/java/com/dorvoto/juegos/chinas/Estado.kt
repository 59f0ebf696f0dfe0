package com.dorvoto.juegos.chinas

/**
 * Estado de una partida de Chinas. Cada jugador juega desde una punta y busca
 * llegar a la opuesta. El turno pasa al siguiente.
 */
class Estado(
    val estrella: Estrella = Estrella(4),
    val jugadores: Int = 2
) {
    /**
     * Quién ocupa cada hueco: el número de jugador (0..) o -1 vacío.
     */
    val de = IntArray(estrella.cuantos) { -1 }

    /** Punta de salida de cada jugador. */
    val casaDe = casasPara(jugadores).toIntArray()

    /** Punta de llegada de cada jugador (la opuesta a su salida). */
    val metaDe = IntArray(jugadores) { estrella.opuesta(casaDe[it]) }

    /** A quien le toca jugar. */
    var turno = 0
        private set

    /** Número de jugador ganador cuando termina. */
    var ganador: Int? = null
        private set

    /** Jugadores que se rindieron. */
    val retirados = BooleanArray(jugadores)

    /** Los jugadores que aún no se rinden. */
    fun siguenJugando(): List<Int> = (0 until jugadores).filterNot { retirados[it] }

    /**
     * Each player's pieces start filling their own home point; every other hole stays -1.
     */
    init {
        for (i in 0 until jugadores) {
            for (hueco in estrella.puntas[casaDe[i]]) de[hueco] = i
        }
    }

    /** Da el turno al jugador indicado, si es un número de jugador válido. */
    fun empiezaEl(jugador: Int) {
        // An out-of-range number is ignored, so the turn stays where it was.
        if (jugador in 0 until jugadores) turno = jugador
    }

    /** Fichas (números de hueco) de un jugador. */
    fun fichasDe(jugador: Int): List<Int> = de.indices.filter { de[it] == jugador }

    /** Fichas de un jugador en la punta de su meta. */
    fun enCasa(jugador: Int): Int =
        estrella.puntas[metaDe[jugador]].count { de[it] == jugador }

    /** Total de fichas con las que juega cada quien. */
    fun cuantasFichas(jugador: Int): Int = estrella.puntas[casaDe[jugador]].size

    /**
     * Jugadas posibles de una ficha: un paso a cada vecina libre, y las cadenas
     * de saltos sobre otras fichas hasta el hueco libre inmediatamente más allá.
     * Solo si la ficha es la del turno.
     */
    fun jugadasDe(ficha: Int): List<Jugada> {
        // Pieces that are not the current player's have no moves, so every list built from this
        // one only covers the player to move.
        if (de[ficha] != turno) return emptyList()
        val salen = ArrayList<Jugada>()
        // Caminata de un paso a una vecina libre
        for ((dx, dy) in DIRECCIONES) {
            val vecina = estrella.vecina(ficha, dx, dy)
            if (vecina >= 0 && de[vecina] == -1) salen.add(Jugada(listOf(ficha, vecina)))
        }
        // Saltos en secuencia: la ficha "se mueve" para detectarlos; se restaura al final
        val original = de[ficha]
        // The moving piece is lifted from its hole so it is not counted as an obstacle while
        // searching jumps; it is put back after the search, so the board ends as it started.
        de[ficha] = -1
        // The starting hole counts as visited, so a chain of jumps never lists a landing back on
        // it.
        val visitados = HashSet<Int>().apply { add(ficha) }
        buscarSaltos(ficha, mutableListOf(ficha), visitados, salen)
        de[ficha] = original
        return salen
    }

    private fun buscarSaltos(desde: Int, camino: MutableList<Int>,
                             visitados: HashSet<Int>, salen: ArrayList<Jugada>) {
        for ((dx, dy) in DIRECCIONES) {
            val adyacente = estrella.vecina(desde, dx, dy)            // ocupado → salta
            if (adyacente < 0 || de[adyacente] == -1) continue
            val destino = estrella.laDeDetras(desde, dx, dy)          // hueco detrás
            // Visited landings are skipped, which keeps the recursion finite on a board that
            // allows jump cycles.
            if (destino < 0 || de[destino] != -1 || destino in visitados) continue
            visitados.add(destino)
            camino.add(destino)
            // A single jump gives a two-hole path, the same size as a step, so it is flagged to
            // tell them apart.
            salen.add(Jugada(camino.toList()).also { it.saltada = true })
            buscarSaltos(destino, camino, visitados, salen)
            // Backtracks so sibling directions start from the same path prefix.
            camino.removeAt(camino.size - 1)
        }
    }

    /** Todas las jugadas posibles del turno. */
    fun jugadasPosibles(): List<Jugada> =
        fichasDe(turno).flatMap { jugadasDe(it) }

    /**
     * Una jugada vale si mueve una ficha del turno, está entre sus jugadas
     * posibles, no termina en una punta ajena (solo en la meta o en la propia
     * salida) y no saca de la meta una ficha que ya está en ella.
     */
    fun esLegal(jugada: Jugada): Boolean {
        val desde = jugada.desde
        if (de[desde] != turno) return false
        // List membership uses data-class equality, which compares only camino; saltada is not
        // part of it.
        if (jugada !in jugadasDe(desde)) return false
        val meta = metaDe[turno]
        val salida = casaDe[turno]
        val puntaDestino = puntaDe(jugada.hasta)
        // puntaDe gives -1 for a hole in the central hexagon, which any piece may enter.
        if (puntaDestino >= 0 && puntaDestino != meta && puntaDestino != salida) return false
        // Once a piece is in its goal point, it may only move within that point.
        if (puntaDe(desde) == meta && puntaDestino != meta) return false
        return true
    }

    fun puntaDe(hueco: Int): Int = estrella.puntas.indexOfFirst { hueco in it }

    /** Jugadas del turno que respetan las reglas. */
    fun jugadasBuenas(): List<Jugada> = jugadasPosibles().filter { esLegal(it) }

    fun jugadasBuenasDe(ficha: Int): List<Jugada> =
        jugadasDe(ficha).filter { esLegal(it) }

    /**
     * Aplica una jugada del jugador indicado (por defecto, al que le toca).
     * Si con ella completa su meta, gana; si no, pasa el turno.
     */
    fun jugar(jugada: Jugada, jugador: Int = turno): Boolean {
        if (jugador != turno || ganador != null) return false
        if (!esLegal(jugada)) return false
        de[jugada.desde] = -1
        de[jugada.hasta] = jugador
        // The player wins when every piece is in the goal point, e.g. 10 of 10 when n = 4.
        if (enCasa(jugador) == cuantasFichas(jugador)) {
            ganador = jugador
        }
        if (ganador == null) pasarTurno()
        return true
    }

    /** Retira a un jugador; si queda uno solo, ese gana. */
    fun rendirse(jugador: Int) {
        // Repeated surrenders and surrenders after the game has ended do nothing.
        if (ganador != null || retirados[jugador]) return
        retirados[jugador] = true
        // Sus fichas salen del tablero y ya no estorban
        for (i in de.indices) if (de[i] == jugador) de[i] = -1
        val quedan = siguenJugando()
        if (quedan.size == 1) {
            ganador = quedan[0]
            return
        }
        // The turn only moves on if the player who surrendered was the one to play.
        if (quedan.isNotEmpty() && turno == jugador) pasarTurno()
    }

    private fun pasarTurno() {
        // Guards the loop below, which would never end if every player had surrendered.
        if (siguenJugando().isEmpty()) return
        do {
            turno = (turno + 1) % jugadores
        } while (retirados[turno])
    }
}
