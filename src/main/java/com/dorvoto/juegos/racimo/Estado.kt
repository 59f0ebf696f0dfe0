package com.dorvoto.juegos.racimo

/**
 * El estado de la partida y las reglas que la mueven.
 */
class Estado(val jugadores: Int = 2) {

    /** Piedras por jugador, según cuántos juegan. */
    val porJugador = piedrasPorJugador(jugadores)

    /** Las piedras ya puestas, en orden. */
    val puestas = ArrayList<Piedra>()

    /** Cuántas piedras trae cada jugador en la mano. */
    val enMano = IntArray(jugadores) { porJugador }

    /** Quién ya se bajó. El que se bajó deja de jugar. */
    val retirados = BooleanArray(jugadores)

    /** El ganador, si ya lo hay. */
    var ganador: Int? = null
        private set

    /** El último racimo jalado (vacío si el último tiro fue limpio). */
    var ultimoRacimo: List<Piedra> = emptyList()
        private set

    /** Cuántos tiros van sin que entrara una piedra nueva. */
    var sinPoner = 0
        private set

    /** Si la partida terminó empatada. */
    var tablas = false
        private set

    /** Turnos jugados en total. */
    var turnosJugados = 0
        private set

    /** De quién es el siguiente tiro. */
    var turno = 0
        private set

    /** Elige quién tira primero; solo vale antes de la primera piedra. */
    fun empiezaEl(jugador: Int) {
        if (jugador in 0 until jugadores && puestas.isEmpty()) turno = jugador
    }

    val terminada: Boolean get() = ganador != null || tablas

    /** La última piedra tirada (pa marcarla). */
    var ultima: Piedra? = null
        private set

    fun siguenJugando(): List<Int> = (0 until jugadores).filterNot { retirados[it] }

    /** Dos piedras están pegadas si sus centros quedan a menos de 3000 unidades. */
    fun sePegan(a: Piedra, b: Piedra): Boolean = sePegan(a.x, a.y, b.x, b.y)

    /**
     * El racimo de una posición: las piedras que se pegan a (x, y), y las pegadas a esas,
     * en cadena. Vacío si el tiro sería limpio.
     */
    fun racimoDe(x: Int, y: Int): List<Piedra> {
        val jalados = ArrayList<Piedra>()
        val contadas = HashSet<Int>()
        val cola = ArrayDeque<Int>()
        fun encolarSiPega(px: Int, py: Int) {
            // contadas marks a stone as soon as it is queued, so no stone is queued or pulled
            // twice even when it touches several stones of the cluster.
            for ((i, b) in puestas.withIndex()) {
                if (i !in contadas && sePegan(px, py, b.x, b.y)) {
                    contadas.add(i)
                    cola.add(i)
                }
            }
        }
        // Only stones touching the shot start the chain. Each pulled stone then pulls its own
        // neighbours, which is a breadth-first search over the stones already on the table.
        encolarSiPega(x, y)
        while (cola.isNotEmpty()) {
            val i = cola.removeFirst()
            jalados.add(puestas[i])
            encolarSiPega(puestas[i].x, puestas[i].y)
        }
        return jalados
    }

    /**
     * ¿Todavía hay sitio pa meter otra piedra sin pegarse? Una rejilla sobre los 17800 x 13800
     * del sitio: un punto sirve si cabe adentro y no se pega con ninguna piedra.
     */
    fun quedaSitioLimpio(pasos: Int = 40): Boolean {
        // With the default 40 steps the grid step is 17800 / 40 = 445 units. pasos must be between
        // 1 and 17800, because 0 divides by zero and a larger value gives a step of 0, so the loop
        // never advances.
        val paso = 17800 / pasos
        var ix = -CABE_ANCHO
        while (ix <= CABE_ANCHO) {
            var iy = -CABE_ALTO
            while (iy <= CABE_ALTO) {
                if (esLimpia(ix, iy)) return true
                iy += paso
            }
            ix += paso
        }
        return false
    }

    /** ¿Se puede poner limpia en (x, y)? Tiene que caber y no pegarse con ninguna piedra. */
    fun esLimpia(x: Int, y: Int): Boolean {
        // A point outside the ellipse never counts as clean, even on an empty table.
        if (!cabe(x, y)) return false
        return puestas.none { sePegan(x, y, it.x, it.y) }
    }

    fun poner(jugador: Int, x: Int, y: Int): Puesta {
        if (terminada || jugador != turno || retirados[jugador]) return Puesta.NO_TOCA
        // Sin piedras en la mano no hay tiro.
        if (enMano[jugador] <= 0) return Puesta.NO_TOCA
        if (!cabe(x, y)) return Puesta.FUERA

        val jalados = racimoDe(x, y)
        // ultima and turnosJugados change on clean shots and on cluster shots alike, so a cluster
        // shot also uses up a turn toward the cap.
        ultima = Piedra(x, y, jugador)
        turnosJugados++

        if (jalados.isEmpty()) {
            puestas.add(Piedra(x, y, jugador))
            enMano[jugador]--
            ultimoRacimo = emptyList()
            sinPoner = 0
            // Se quedó sin piedras en la mano: gana.
            if (enMano[jugador] == 0) { ganador = jugador; return Puesta.LIMPIA }
            // Al llegar al tope de turnos la partida se cierra sola. Quedarse sin piedras
            // cuenta antes que el tope.
            if (turnosJugados >= topeDeTurnos(jugadores)) { terminarPorAtasco(); return Puesta.LIMPIA }
            pasarTurno()
            return Puesta.LIMPIA
        }

        // Racimo: las piedras jaladas salen de la mesa y van a la mano del que tiró.
        puestas.removeAll(jalados.toSet())
        enMano[jugador] += jalados.size
        ultimoRacimo = jalados
        sinPoner++
        // Primero se cierra la partida si ya se acabó el tiempo; si no, pasa el turno.
        if (turnosJugados >= topeDeTurnos(jugadores)) { terminarPorAtasco(); return Puesta.RACIMO }
        pasarTurno()
        return Puesta.RACIMO
    }

    /**
     * Quién ganaría si la partida se cerrara ahora: el único de los que siguen con menos
     * piedras en la mano. Si empatan varios, nadie.
     */
    fun ganariaPorTiempo(): Int? {
        val vivos = siguenJugando()
        if (vivos.isEmpty()) return null
        val minimo = vivos.minOf { enMano[it] }
        val conMenos = vivos.filter { enMano[it] == minimo }
        return if (conMenos.size == 1) conMenos[0] else null
    }

    private fun terminarPorAtasco() {
        // A tie for the fewest stones leaves ganador null, which turns into tablas.
        ganador = ganariaPorTiempo()
        if (ganador == null) tablas = true
    }

    /** Cuántos turnos quedan antes del tope. */
    fun turnosQueQuedan(): Int = topeDeTurnos(jugadores) - turnosJugados

    private fun pasarTurno() {
        // Without this guard the do-while would loop forever, because every player would be
        // retired.
        if (siguenJugando().isEmpty()) {
            // nadie sigue jugando: no hay a quién pasarle el turno
            return
        }
        // The turn always moves at least one seat before skipping retired players.
        do {
            turno = (turno + 1) % jugadores
        } while (retirados[turno])
    }

    /**
     * El jugador se retira: sus piedras salen de la mesa y, si con eso queda uno solo,
     * ese gana.
     */
    fun rendirse(jugador: Int) {
        if (terminada || retirados[jugador]) return
        retirados[jugador] = true
        // Sus piedras salen de la mesa.
        puestas.removeAll { it.de == jugador }
        val vivos = siguenJugando()
        // When other players remain and it was the leaver's turn, the turn passes. Otherwise it
        // stays with whoever held it.
        if (vivos.size == 1) ganador = vivos[0]
        else if (vivos.isEmpty()) tablas = true   // se rindieron todos
        else if (turno == jugador) pasarTurno()
    }

    /** La elipse del sitio: semiejes de 8900 a lo ancho y 6900 a lo alto. */
    fun cabe(x: Int, y: Int): Boolean =
        x.toLong() * x * 47_610_000L + y.toLong() * y * 79_210_000L <= 3_771_188_100_000_000L

    fun sePegan(x1: Int, y1: Int, x2: Int, y2: Int): Boolean {
        val dx = (x1 - x2).toLong()
        val dy = (y1 - y2).toLong()
        // 9,000,000 is 3000². The comparison is strict, so centres exactly 3000 apart do not
        // touch. Long avoids overflow on large differences.
        return dx * dx + dy * dy < 9_000_000L
    }
}
