package com.dorvoto.juegos.muros

import org.json.JSONArray
import org.json.JSONObject

/**
 * El tablero y las reglas. Sin dibujar nada, sin red: solo el juego.
 *
 * Peones numerados por casilla; los muros se guardan como cortes en dos
 * matrices (uno entre casillas de filas seguidas, otro entre columnas seguidas).
 * Un muro horizontal tapa dos cortes entre filas; uno vertical, dos entre columnas.
 */
class Estado(val tamano: Tamano = Tamano.NORMAL) {

    val lado: Int = tamano.lado
    val cruces: Int = cruces(lado)

    val peones = IntArray(2)
    val murosQuedan = IntArray(2) { tamano.muros }
    val murosPuestos = ArrayList<Muro>()

    // cortaArriba[col][fil]: pared entre [col][fil] y [col][fil + 1].
    // cortaDerecha[col][fil]: pared entre [col][fil] y [col + 1][fil].
    private val cortaArriba = Array(lado) { BooleanArray(lado) }
    private val cortaDerecha = Array(lado) { BooleanArray(lado) }

    // ¿hay un muro ya plantado en la cruz [col][fil]?
    private val cruzOcupada = Array(cruces) { BooleanArray(cruces) }

    var turno = 0           // jugador al que le toca: 0 va hacia la última fila; 1 hacia la fila 0
        private set
    var ganador: Int? = null
        private set

    init {
        // Cells are numbered from column and row. On a side of 9, player 0 starts at column 4 of
        // row 0.
        peones[0] = idx(lado / 2, 0, lado)         // jugador 0 en la fila 0, en el centro
        peones[1] = idx(lado / 2, lado - 1, lado)  // jugador 1 en la última fila, en el centro
    }

    /** Fila a la que hay que llegar para ganar. */
    fun metaDe(jugador: Int): Int = if (jugador == 0) lado - 1 else 0

    /** ¿Se puede pasar de la casilla [desde] a la vecina [dc],[df] sin pared por medio? No mira a nadie en medio. */
    fun sePuedePasar(desde: Int, dc: Int, df: Int): Boolean {
        val c = colDe(desde, lado); val f = filDe(desde, lado)
        if (!dentro(c + dc, f + df, lado)) return false
        return when {
            // Each cut is stored on the lower or left cell of the pair it separates, so moving up
            // or right reads the current cell.
            df == 1 -> !cortaArriba[c][f]      // hacia la fila siguiente: hay que cruzar el corte de la casilla
            // Moving down reads the cut stored on the cell below (row f - 1). The dentro check
            // above ensures f >= 1 here.
            df == -1 -> !cortaArriba[c][f - 1]
            dc == 1 -> !cortaDerecha[c][f]
            // Moving left reads the cut stored on the cell to the left, for the same reason.
            dc == -1 -> !cortaDerecha[c - 1][f]
            else -> false
        }
    }

    private fun vecina(i: Int, dc: Int, df: Int): Int = idx(colDe(i, lado) + dc, filDe(i, lado) + df, lado)

    val DIRECCIONES: List<Pair<Int, Int>> = listOf(Pair(0, 1), Pair(0, -1), Pair(1, 0), Pair(-1, 0))

    /**
     * Las casillas adonde [jugador] puede mover su pieza ahora mismo.
     * Reglas: si el otro peón está delante en línea recta y no hay pared que lo pare,
     * salto por encima; y si al saltar por encima hay otra pared, queda el diagonal.
     */
    fun movimientosLegales(jugador: Int): List<Int> {
        val yo = peones[jugador]
        val rival = peones[rival(jugador)]
        val salida = ArrayList<Int>(5)
        for ((dc, df) in DIRECCIONES) {
            if (!sePuedePasar(yo, dc, df)) continue
            val suelta = vecina(yo, dc, df)
            if (suelta != rival) { salida.add(suelta); continue }
            // hay otro justo delante
            if (sePuedePasar(rival, dc, df)) {
                // The landing cell after the jump is already checked against walls and the board
                // edge by sePuedePasar.
                salida.add(vecina(rival, dc, df))   // salto por encima
            } else {
                // pared justo detrás de él: diagonales
                val diags = if (dc == 0) listOf(Pair(1, 0), Pair(-1, 0)) else listOf(Pair(0, 1), Pair(0, -1))
                // Each diagonal is checked from the rival's cell, so a wall beside the rival also
                // removes that diagonal.
                for ((ec, ef) in diags) if (sePuedePasar(rival, ec, ef)) salida.add(vecina(rival, ec, ef))
            }
        }
        // Each target cell appears only once, even if several rules reach it.
        return salida.distinct()
    }

    /** ¿Se puede plantar este muro? Devuelve la razón en caso contrario. */
    fun sePuedePoner(muro: Muro, jugador: Int): Estorbo {
        if (murosQuedan[jugador] <= 0) return Estorbo.SIN_MUROS
        if (muro.col !in 0 until cruces || muro.fil !in 0 until cruces) return Estorbo.FUERA
        if (cruzOcupada[muro.col][muro.fil]) return Estorbo.CRUZ_OCUPADA
        // Both cuts covered by the wall must be free. One taken cut is enough to count as an
        // overlap.
        for ((c, f, arriba) in tramosDe(muro)) {
            if (arriba && cortaArriba[c][f]) return Estorbo.SE_SOLAPA
            if (!arriba && cortaDerecha[c][f]) return Estorbo.SE_SOLAPA
        }
        // prueba de que nadie queda sin salida
        aplicar(muro, poner = true)
        var todos = true
        for (j in 0..1) if (!hayCamino(j)) { todos = false; break }
        aplicar(muro, poner = false)
        return if (todos) Estorbo.VALE else Estorbo.ENCIERRA
    }

    /** Tramos a los que afectaría el muro (sin tocar nada). */
    private fun tramosDe(m: Muro): List<Triple<Int, Int, Boolean>> =
        // devuelve triples (col, fil, esArriba)
        if (m.sentido == Sentido.HORIZONTAL)
            /**
             * A horizontal wall covers the cuts above column col and column col + 1, both in row
             * fil.
             */
            listOf(Triple(m.col, m.fil, true), Triple(m.col + 1, m.fil, true))
        else
            listOf(Triple(m.col, m.fil, false), Triple(m.col, m.fil + 1, false))

    private fun aplicar(m: Muro, poner: Boolean) {
        // Marking the cross stops a wall of the other orientation from crossing this one at the
        // same point.
        cruzOcupada[m.col][m.fil] = poner
        for ((c, f, arriba) in tramosDe(m)) {
            if (arriba) cortaArriba[c][f] = poner else cortaDerecha[c][f] = poner
        }
    }

    /** ¿Queda algún camino hasta la meta de [jugador]? (búsqueda en anchura) */
    fun hayCamino(jugador: Int): Boolean = pasosHastaLaMeta(jugador) != null

    /** Cuántos pasos le quedan a [jugador], o null si está sin salida (caso que no debería pasar). */
    fun pasosHastaLaMeta(jugador: Int, desde: Int = peones[jugador]): Int? {
        val meta = metaDe(jugador)
        val visto = BooleanArray(lado * lado)
        // The search advances one layer at a time, so the layer count when the goal row first
        // appears is the shortest distance.
        var capa = arrayListOf(desde); visto[desde] = true
        var pasos = 0
        while (capa.isNotEmpty()) {
            // This returns 0 if the starting cell is already on the goal row.
            if (capa.any { filDe(it, lado) == meta }) return pasos
            val siguiente = ArrayList<Int>()
            for (p in capa) for ((dc, df) in DIRECCIONES) {
                if (!sePuedePasar(p, dc, df)) continue
                val v = vecina(p, dc, df)
                if (!visto[v]) { visto[v] = true; siguiente.add(v) }
            }
            capa = siguiente; pasos++
        }
        return null
    }

    /** ¿Es legal esta jugada ahora para [jugador]? */
    fun esLegal(jugada: Jugada, jugador: Int = turno): Boolean = when (jugada) {
        is Jugada.Mover -> jugada.casilla in movimientosLegales(jugador)
        // ¿vale sin dejar a nadie encerrado? ver `sePuedePoner`.
        is Jugada.Poner -> sePuedePoner(jugada.muro, jugador) == Estorbo.VALE
    }

    /** Aplica la jugada si es legal, alterna el turno y devuelve true; si no, no toca nada. */
    fun jugar(jugada: Jugada, jugador: Int = turno): Boolean {
        // After someone wins or resigns, every move is rejected.
        if (jugador != turno || ganador != null) return false
        if (!esLegal(jugada, jugador)) return false
        when (jugada) {
            is Jugada.Mover -> {
                peones[jugador] = jugada.casilla
                // Reaching the goal row with a move ends the game. Only a move can win, never a
                // wall.
                if (filDe(jugada.casilla, lado) == metaDe(jugador)) ganador = jugador
            }
            is Jugada.Poner -> {
                aplicar(jugada.muro, poner = true)
                murosPuestos.add(jugada.muro); murosQuedan[jugador]--
            }
        }
        // When the game is won, the turn is not passed, so turno stays on the winner.
        if (ganador == null) turno = rival(turno)
        return true
    }

    /** El que se rinde pierde; gana el otro. */
    fun rendirse(jugador: Int) { if (ganador == null) ganador = rival(jugador) }

    /** El tablero en JSON: tamaño, muros plantados y peones. */
    fun aJson(): JSONObject =
        JSONObject()
            .put("tamano", tamano.name)
            .put("muros", JSONArray(murosPuestos.map { it.nombre() }))
            .put("peones", JSONArray(listOf(peones[0], peones[1])))

    /**
     * This is only meaningful for 0 and 1, which it swaps.
     */
    fun rival(jugador: Int) = 1 - jugador
}
