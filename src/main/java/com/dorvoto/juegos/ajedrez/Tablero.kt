package com.dorvoto.juegos.ajedrez

/**
 * Motor de ajedrez sobre un tablero 0x88 (casilla = fila*16 + columna).
 *
 * Cada pieza es su color (0 u 8) combinado por OR con su tipo (1..6).
 */
class Tablero {

    /**
     * Color to move: Blancas or Negras (0 or 8). Flipping it with xor 8 gives the other side.
     */
    var turno: Int = BLANCO
        private set
    /**
     * 0x88 board: 128 slots, only 64 of them real. An index s is on the board only when s and 0x88
     * is 0. That lets fuera() reject any step that leaves the board without separate row and
     * column checks.
     */
    val casillas = IntArray(128)

    /** Bits: K=1, Q=2, k=4, q=8 */
    var enroques = 0b1111
        private set

    /** Casilla que puede comerse al paso en el siguiente turno. -1 = no hay. */
    var alPaso: Int = -1
        private set

    /** Medios movimientos sin captura ni peón para regla de 50. */
    var medias = 0
        private set

    /** Contador de jugadas FEN. Empieza en 1. */
    var jugadaNumero = 1
        private set

    /**
     * King squares cached by side (0 = white, 1 = black). ponerFen, hacer and deshacer keep it in
     * step so that attack tests need no board scan.
     */
    private val reyes = IntArray(2)

    // Pila para deshacer. Se construye al hacer, se consume al deshacer.
    private val pila = ArrayList<Deshacer>()

    // Historia para repetición. Cada elemento es el FEN recortado a los
    // primeros 4 campos (pieza, turno, enroque, ep). Comparar así.
    private val historia = ArrayList<String>()

    init { ponerInicial() }

    fun ponerInicial() = ponerFen(FEN_INICIAL)

    fun ponerFen(fen: String) {
        // The whole array is wiped, including the 64 off-board slots, so no piece from a previous
        // position survives.
        casillas.fill(0)
        val partes = fen.trim().split(" ")
        val piezas = partes[0]
        var fila = 7
        var col = 0
        for (c in piezas) {
            when {
                c == '/' -> { fila--; col = 0 }
                c.isDigit() -> col += c - '0'
                else -> {
                    val pieza = piezaDeLetra(c)
                    casillas[casilla(col, fila)] = pieza
                    // Any king found in the placement field refreshes the cache. With no king of a
                    // side, that entry keeps its old value.
                    if (tipoDe(pieza) == REY) reyes[if (colorDe(pieza) == BLANCO) 0 else 1] = casilla(col, fila)
                    col++
                }
            }
        }
        // Anything other than "b" in the side field, or a missing field, means white to move.
        turno = if (partes.getOrNull(1) == "b") NEGRO else BLANCO
        enroques = 0
        partes.getOrNull(2)?.forEach {
            when (it) {
                'K' -> enroques = enroques or BLANCO_CORTO
                'Q' -> enroques = enroques or BLANCO_LARGO
                'k' -> enroques = enroques or NEGRO_CORTO
                'q' -> enroques = enroques or NEGRO_LARGO
            }
        }
        // "-" or a missing field becomes -1. A square name that casillaDeNombre rejects is stored
        // as whatever it returns.
        alPaso = partes.getOrNull(3)?.let { if (it == "-") null else it }?.let { casillaDeNombre(it) } ?: -1
        medias = partes.getOrNull(4)?.toIntOrNull() ?: 0
        jugadaNumero = partes.getOrNull(5)?.toIntOrNull() ?: 1
        // The undo stack and history are reset, so deshacer cannot step back past a loaded
        // position. History starts with this position as its only entry.
        pila.clear(); historia.clear()
        historia.add(huella())
    }

    /** FEN de la posición actual. */
    fun fen(): String {
        val sb = StringBuilder()
        for (fila in 7 downTo 0) {
            var vacias = 0
            for (col in 0..7) {
                val pieza = casillas[casilla(col, fila)]
                if (pieza == 0) { vacias++ } else {
                    if (vacias > 0) { sb.append(vacias); vacias = 0 }
                    sb.append(letraDe(pieza))
                }
            }
            if (vacias > 0) sb.append(vacias)
            if (fila > 0) sb.append('/')
        }
        sb.append(' ').append(if (turno == BLANCO) 'w' else 'b').append(' ')
        val derechos = buildString {
            if (enroques and BLANCO_CORTO != 0) append('K')
            if (enroques and BLANCO_LARGO != 0) append('Q')
            if (enroques and NEGRO_CORTO != 0) append('k')
            if (enroques and NEGRO_LARGO != 0) append('q')
        }
        sb.append(derechos.ifEmpty { "-" }).append(' ')
        sb.append(if (alPaso >= 0) nombreCasilla(alPaso) else "-")
        sb.append(' ').append(medias).append(' ').append(jugadaNumero)
        return sb.toString()
    }

    /** Huella de la posición para detectar repetición (primeros 4 campos). */
    private fun huella(): String = fen().substringBeforeLast(' ').substringBeforeLast(' ')

    // ---------- Atacantes ----------

    /**
     * ¿La casilla [s] está bajo ataque de
     * <u>cualquier</u> pieza del bando [color] (Blancas o Negras)?
     *
     * Se revisan peones, caballos y rey por sus saltos, y los 8 sentidos de
     * deslizamiento (rectas + diagonales) mirando la primera pieza que se
     * encuentre en cada uno.
     */
    fun atacada(s: Int, color: Int): Boolean {
        // Un peón blanco que ataca la casilla está una fila por debajo
        // (-15, -17); uno negro, una fila por encima (15, 17).
        val dirsPeon = if (color == BLANCO) intArrayOf(-15, -17) else intArrayOf(15, 17)
        for (d in dirsPeon) {
            val sq = s + d
            if (fuera(sq)) continue
            // The exact code is compared, colour or type, so only a pawn of [color] matches.
            if (casillas[sq] == (color or PEON)) return true
        }

        // Caballos
        for (d in SALTOS_CABALLO) {
            val sq = s + d
            if (fuera(sq)) continue
            if (casillas[sq] == (color or CABALLO)) return true
        }

        // Rey (adyacente)
        for (d in PASOS_REY) {
            val sq = s + d
            if (fuera(sq)) continue
            if (casillas[sq] == (color or REY)) return true
        }

        // Deslizamientos rectos (torres y reinas)
        for (d in RECTAS) {
            var sq = s + d
            while (!fuera(sq)) {
                val p = casillas[sq]
                if (p != 0) {
                    if (colorDe(p) == color &&
                        (tipoDe(p) == TORRE || tipoDe(p) == DAMA)) return true
                    // The first piece in a direction blocks the ray, whatever its colour or type.
                    break
                }
                sq += d
            }
        }
        // Deslizamientos diagonales (alfiles y reinas)
        for (d in DIAGONALES) {
            var sq = s + d
            while (!fuera(sq)) {
                val p = casillas[sq]
                if (p != 0) {
                    if (colorDe(p) == color &&
                        (tipoDe(p) == ALFIL || tipoDe(p) == DAMA)) return true
                    break
                }
                sq += d
            }
        }
        return false
    }

    // ---------- Jugadas ----------

    fun reyDe(color: Int) = reyes[if (color == BLANCO) 0 else 1]

    /** ¿Está en jaque el bando [color]? Por defecto, el que tiene el turno. */
    fun enJaque(color: Int = turno) = atacada(reyDe(color), color xor NEGRO)

    /**
     * Genera jugadas LEGALES: primero las pseudolegales, después se filtra
     * por auto-jaque simulando cada una.
     */
    fun jugadasLegales(): List<Jugada> {
        val pre = pseudoLegales()
        val salen = ArrayList<Jugada>(48)
        for (j in pre) {
            hacer(j)
            // After hacer the side to move has flipped, so turno xor NEGRO is the side that just
            // moved. Its king must not be attacked by the new side to move.
            if (!atacada(reyDe(turno xor NEGRO), turno)) salen.add(j)
            // Each trial move is undone straight away, so the board, rights and history end
            // exactly as they started.
            deshacer()
        }
        return salen
    }

    private fun pseudoLegales(): List<Jugada> {
        val salen = ArrayList<Jugada>(64)
        val yo = turno
        val rival = yo xor NEGRO
        for (fila in 0..7) {
            for (col in 0..7) {
                val origen = casilla(col, fila)
                val p = casillas[origen]
                if (p == 0 || colorDe(p) != yo) continue
                when (tipoDe(p)) {
                    PEON -> generarPeon(salen, origen, yo, rival)
                    CABALLO -> for (d in SALTOS_CABALLO) {
                        val dest = origen + d
                        if (fuera(dest)) continue
                        val o = casillas[dest]
                        if (o == 0 || colorDe(o) == rival) salen.add(Jugada(origen, dest))
                    }
                    REY -> {
                        for (d in PASOS_REY) {
                            val dest = origen + d
                            if (fuera(dest)) continue
                            val o = casillas[dest]
                            if (o == 0 || colorDe(o) == rival) salen.add(Jugada(origen, dest))
                        }
                        generarEnroques(salen, origen, yo)
                    }
                    ALFIL -> generarDeslizadores(salen, origen, DIAGONALES, rival)
                    TORRE -> generarDeslizadores(salen, origen, RECTAS, rival)
                    else -> generarDeslizadores(salen, origen, RECTAS + DIAGONALES, rival)
                }
            }
        }
        return salen
    }

    private fun generarDeslizadores(salen: ArrayList<Jugada>, origen: Int, dirs: IntArray, rival: Int) {
        for (d in dirs) {
            var s = origen + d
            while (!fuera(s)) {
                val p = casillas[s]
                if (p == 0) { salen.add(Jugada(origen, s)); s += d; continue }
                if (colorDe(p) == rival) salen.add(Jugada(origen, s))
                break
            }
        }
    }

    private fun generarPeon(salen: ArrayList<Jugada>, origen: Int, yo: Int, rival: Int) {
        // White pawns move up one row (+16), black pawns down (-16).
        val d = if (yo == BLANCO) 16 else -16          // avance
        val segundaFila = if (yo == BLANCO) 1 else 6   // fila inicial
        val ultimaFila = if (yo == BLANCO) 7 else 0    // coronación

        // Adelante
        val adelante = origen + d
        if (!fuera(adelante) && casillas[adelante] == 0) {
            if (filDe(adelante) == ultimaFila) coronaciones(salen, origen, adelante)
            else {
                salen.add(Jugada(origen, adelante))
                val doble = adelante + d
                // The double step is tried only after the single step was added, so both squares
                // are known to be empty. From the starting row, doble is always on the board.
                if (filDe(origen) == segundaFila && casillas[doble] == 0) {
                    salen.add(Jugada(origen, doble, Clase.DOBLE))
                }
            }
        }

        // Capturas
        for (dc in intArrayOf(d + 1, d - 1)) {
            val dest = origen + dc
            if (fuera(dest)) continue
            val o = casillas[dest]
            if (o != 0 && colorDe(o) == rival) {
                if (filDe(dest) == ultimaFila) coronaciones(salen, origen, dest)
                else salen.add(Jugada(origen, dest))
            } else if (dest == alPaso && o == 0) {
                salen.add(Jugada(origen, dest, Clase.AL_PASO))
            }
        }
    }

    private fun coronaciones(salen: ArrayList<Jugada>, desde: Int, hasta: Int) {
        for (c in intArrayOf(DAMA, TORRE, ALFIL, CABALLO)) {
            salen.add(Jugada(desde, hasta, corona = c))
        }
    }

    private fun generarEnroques(salen: ArrayList<Jugada>, reySq: Int, yo: Int) {
        val rival = yo xor NEGRO
        val fila = if (yo == BLANCO) 0 else 7
        // The king must stand on its original square. The rights bits alone are not trusted for
        // this.
        if (reySq != casilla(4, fila)) return
        // Castling is not allowed out of check.
        if (atacada(reySq, rival)) return
        val derCorto = if (yo == BLANCO) BLANCO_CORTO else NEGRO_CORTO
        val derLargo = if (yo == BLANCO) BLANCO_LARGO else NEGRO_LARGO
        // Corto: casillas f1,g1 vacías y no atacadas, torre en h1. (f8,g8,h8 en negras)
        if (enroques and derCorto != 0) {
            // The king's path must be empty and not attacked. g1 is checked as well, because the
            // king lands there.
            if (casillas[casilla(5, fila)] == 0 && casillas[casilla(6, fila)] == 0 &&
                casillas[casilla(7, fila)] == yo or TORRE &&
                !atacada(casilla(5, fila), rival) && !atacada(casilla(6, fila), rival)) {
                salen.add(Jugada(reySq, casilla(6, fila), Clase.ENROQUE_CORTO))
            }
        }
        if (enroques and derLargo != 0) {
            // For the long side, b1 must also be empty, but only d1 and c1 are tested for attacks,
            // because the king never crosses b1.
            if (casillas[casilla(3, fila)] == 0 && casillas[casilla(2, fila)] == 0 &&
                casillas[casilla(1, fila)] == 0 && casillas[casilla(0, fila)] == yo or TORRE &&
                !atacada(casilla(3, fila), rival) && !atacada(casilla(2, fila), rival)) {
                salen.add(Jugada(reySq, casilla(2, fila), Clase.ENROQUE_LARGO))
            }
        }
    }

    // ---------- Mover y deshacer ----------

    fun hacer(j: Jugada) {
        val p = casillas[j.desde]
        val yo = colorDe(p)
        // In an en passant capture the victim is one row behind the target square, so it is the
        // row the mover came from.
        val destinoReal = if (j.clase == Clase.AL_PASO) j.hasta + (if (yo == BLANCO) -16 else 16)
                          else j.hasta
        val comida = casillas[destinoReal]
        // The stack saves everything deshacer cannot rebuild: the captured piece and its square,
        // the rights, the en passant square and the half-move clock.
        pila.add(Deshacer(j, comida, enroques, alPaso, medias, destinoReal))

        // Mover al destino
        casillas[j.desde] = 0
        // Clearing destinoReal removes the captured pawn in en passant. For other moves it is the
        // same square as j.hasta, which is overwritten next.
        casillas[destinoReal] = 0
        // Promotion replaces the pawn with the chosen type in the mover's colour.
        casillas[j.hasta] = if (j.corona != 0) j.corona or yo else p

        // Actualizar caché de rey
        if (tipoDe(p) == REY) reyes[if (yo == BLANCO) 0 else 1] = j.hasta

        // Enroque: también tiene que correr la torre
        val fila = if (yo == BLANCO) 0 else 7
        when (j.clase) {
            Clase.ENROQUE_CORTO -> {
                casillas[casilla(5, fila)] = casillas[casilla(7, fila)]
                casillas[casilla(7, fila)] = 0
            }
            Clase.ENROQUE_LARGO -> {
                casillas[casilla(3, fila)] = casillas[casilla(0, fila)]
                casillas[casilla(0, fila)] = 0
            }
            else -> {}
        }

        // Derechos de enroque
        if (tipoDe(p) == REY) enroques = enroques and (if (yo == BLANCO) 0b1100 else 0b0011)
        // Checking both ends drops a right when its rook moves away or is captured on its corner.
        // For example, a capture on h8 clears bit 4 (k).
        quitarDerechoDeTorre(j.desde)
        quitarDerechoDeTorre(j.hasta)

        // Al paso
        alPaso = if (j.clase == Clase.DOBLE) j.desde + (if (yo == BLANCO) 16 else -16) else -1

        // Reloj de medios
        medias = if (tipoDe(p) == PEON || comida != 0) 0 else medias + 1

        // Número de jugada sube al pasar negras a blancas (FEN rule)
        if (yo == NEGRO) jugadaNumero++
        turno = NEGRO xor yo

        // History grows in step with the stack, and deshacer pops both together.
        historia.add(huella())
    }

    private fun quitarDerechoDeTorre(origen: Int) {
        when (origen) {
            casilla(0, 0) -> enroques = enroques and BLANCO_LARGO.inv()
            casilla(7, 0) -> enroques = enroques and BLANCO_CORTO.inv()
            casilla(0, 7) -> enroques = enroques and NEGRO_LARGO.inv()
            casilla(7, 7) -> enroques = enroques and NEGRO_CORTO.inv()
        }
    }

    fun deshacer() {
        // Undoing with an empty stack does nothing.
        if (pila.isEmpty()) return
        val d = pila.removeAt(pila.size - 1)
        historia.removeAt(historia.size - 1)
        val j = d.jugada
        val p = casillas[j.hasta]
        // The mover's colour is read from the piece now on the destination square. A promoted
        // piece keeps that colour.
        val yo = colorDe(p)

        // A promoted piece goes back as a pawn of the same colour.
        casillas[j.desde] = if (j.corona != 0) yo or PEON else p
        casillas[j.hasta] = 0
        // Restores the captured piece, or 0, to its real square. That square is the one beside the
        // target for en passant, and otherwise the target itself, which was cleared on the line
        // before.
        casillas[d.casillaComida] = d.comida

        if (tipoDe(p) == REY) reyes[if (yo == BLANCO) 0 else 1] = j.desde

        val fila = if (yo == BLANCO) 0 else 7
        when (j.clase) {
            Clase.ENROQUE_CORTO -> {
                casillas[casilla(7, fila)] = casillas[casilla(5, fila)]
                casillas[casilla(5, fila)] = 0
            }
            Clase.ENROQUE_LARGO -> {
                casillas[casilla(0, fila)] = casillas[casilla(3, fila)]
                casillas[casilla(3, fila)] = 0
            }
            else -> {}
        }

        enroques = d.enroques
        alPaso = d.alPaso
        medias = d.medias
        if (yo == NEGRO) jugadaNumero--
        turno = yo
    }

    // ---------- Estado final ----------

    fun comoVa(): Final {
        val legales = jugadasLegales()
        // Having no legal moves is checked first, so mate or stalemate takes precedence over any
        // draw rule.
        if (legales.isEmpty()) return if (enJaque()) Final.MATE else Final.AHOGADO
        if (materialInsuficiente()) return Final.TABLAS_MATERIAL
        // 100 half-moves equal 50 full moves for each side.
        if (medias >= 100) return Final.TABLAS_50
        if (repeticiones() >= 3) return Final.TABLAS_REPETICION
        return Final.SIGUE
    }

    /** Sin [color], cuenta todo el tablero; con él, solo las piezas de ese bando. */
    fun materialInsuficiente(color: Int? = null): Boolean {
        var menores = 0
        val alfilCasillas = ArrayList<Int>()
        for (fila in 0..7) {
            for (col in 0..7) {
                val sq = casilla(col, fila)
                if (color != null && colorDe(casillas[sq]) != color) continue
                when (tipoDe(casillas[sq])) {
                    // Kings are not counted. Any pawn, rook or queen means mating material may
                    // remain.
                    PEON, TORRE, DAMA -> return false
                    ALFIL -> { menores++; alfilCasillas.add(sq) }
                    CABALLO -> menores++
                }
            }
        }
        if (menores == 0) return true                // K vs K
        if (menores == 1) return true                // K+minor vs K
        if (menores == 2 && alfilCasillas.size == 2) {
            // Square colour parity: (col + row) % 2. For example, c1 gives (2 + 0) % 2 = 0 and f1
            // gives (5 + 0) % 2 = 1, so those two bishops are on opposite colours.
            val c1 = (colDe(alfilCasillas[0]) + filDe(alfilCasillas[0])) % 2
            val c2 = (colDe(alfilCasillas[1]) + filDe(alfilCasillas[1])) % 2
            if (c1 == c2) return true
        }
        return false
    }

    fun repeticiones(): Int {
        val actual = historia.lastOrNull() ?: return 0
        // Counts how many recorded positions, including the current one, match the current
        // position.
        return historia.count { it == actual }
    }

    /** Parsea un coord UCI largo (`e2e4`, `e7e8q`) y lo busca en las legales. */
    fun jugadaDeLarga(t: String): Jugada? {
        if (t.length < 4) return null
        val d = casillaDeNombre(t.substring(0, 2))
        val h = casillaDeNombre(t.substring(2, 4))
        if (d < 0 || h < 0) return null
        val corona = when (t.getOrNull(4)?.lowercaseChar()) {
            'q' -> DAMA; 'r' -> TORRE; 'b' -> ALFIL; 'n' -> CABALLO; else -> 0
        }
        // Without a fifth character, corona is 0, which matches only moves that do not promote.
        return jugadasLegales().firstOrNull { it.desde == d && it.hasta == h && it.corona == corona }
    }

    /** Todas las jugadas legales desde una casilla (para pintar puntos del destino). */
    fun destinosDe(s: Int): List<Jugada> = jugadasLegales().filter { it.desde == s }

    /**
     * The copy is rebuilt from FEN, so it has no undo stack and its history starts at the current
     * position.
     */
    fun copia(): Tablero = Tablero().also { it.ponerFen(fen()) }

    companion object {
        const val FEN_INICIAL = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1"
    }
}
