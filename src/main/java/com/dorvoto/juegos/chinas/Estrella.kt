package com.dorvoto.juegos.chinas

import kotlin.math.abs

/**
 * Tablero de Chinas: la estrella de bolitas con seis puntas (Damas Chinas).
 * Coordenadas axiales (x, y) con tres ejes de 60 grados.
 *
 * Parámetros:
 *  - [n] bolitas por lado de cada punta.
 */
class Estrella(val n: Int = 4) {

    /** Huecos válidos: primero el hexágono central, fila por fila, y luego las puntas. */
    val huecos: List<Hueco> = buildList {
        // Cuerpo central (hexágono n-radio): condición -n..n en x, y, x+y
        for (vy in -n..n) for (vx in -n..n) {
            // This condition, together with the loop bounds, gives the hexagon: 3n²+3n+1 holes,
            // e.g. 61 when n = 4.
            if (abs(vx + vy) <= n) add(Hueco(vx, vy))
        }
        // Seis puntas.
        val puntas: List<(Int, Int) -> Boolean> = listOf(
            { vx, vy -> vy > n && vx >= -n && (vx + vy) <= n },
            { vx, vy -> vy < -n && vx <= n && (vx + vy) >= -n },
            { vx, vy -> vx > n && vy >= -n && (vx + vy) <= n },
            { vx, vy -> vx < -n && vy <= n && (vx + vy) >= -n },
            { vx, vy -> (vx + vy) > n && vx <= n && vy <= n },
            { vx, vy -> (vx + vy) < -n && vx >= -n && vy >= -n }
        )
        // All tip coordinates fall within -2n..2n. Each point has n(n+1)/2 holes, e.g. 10 when n =
        // 4, so there are 121 holes in total.
        val r = n * 2
        for (cond in puntas) {
            for (vy in -r..r) for (vx in -r..r) {
                if (cond(vx, vy)) {
                    val h = Hueco(vx, vy)
                    // Skips holes that are already listed, so each hole gets one number.
                    if (h !in this) add(h)
                }
            }
        }
    }

    private val numero = HashMap<Hueco, Int>().apply {
        huecos.forEachIndexed { i, h -> put(h, i) }
    }

    /** Para cada una de las seis puntas, los números de hueco que la forman. */
    val puntas: List<List<Int>> = run {
        // cada punta, con el mismo criterio que al armar los huecos: pertenece a la punta i?
        val criterios: List<(Int, Int) -> Boolean> = listOf(
            { vx, vy -> vy > n && vx >= -n && (vx + vy) <= n },
            { vx, vy -> vy < -n && vx <= n && (vx + vy) >= -n },
            { vx, vy -> vx > n && vy >= -n && (vx + vy) <= n },
            { vx, vy -> vx < -n && vy <= n && (vx + vy) >= -n },
            { vx, vy -> (vx + vy) > n && vx <= n && vy <= n },
            { vx, vy -> (vx + vy) < -n && vx >= -n && vy >= -n }
        )
        // These criteria must stay the same as those in huecos, or the point numbers will disagree
        // with the holes.
        criterios.map { crit ->
            huecos.indices.filter { crit(huecos[it].x, huecos[it].y) }
        }
    }

    val cuantos: Int get() = huecos.size

    /**
     * -1 means the position is off the board.
     */
    fun numeroDe(h: Hueco): Int = numero[h] ?: -1

    fun existe(h: Hueco): Boolean = h in numero

    fun vecina(i: Int, dx: Int, dy: Int): Int {
        val h = huecos[i]
        return numeroDe(Hueco(h.x + dx, h.y + dy))
    }

    fun laDeDetras(i: Int, dx: Int, dy: Int): Int {
        val h = huecos[i]
        // The hole two steps away in the same direction: the landing spot after jumping over the
        // neighbour.
        return numeroDe(Hueco(h.x + dx * 2, h.y + dy * 2))
    }

    /** Número de la punta opuesta (cada jugador viaja a la suya). */
    fun opuesta(punta: Int): Int = when (punta) {
        // The points are paired as opposites 0-1, 2-3 and 4-5.
        0 -> 1; 1 -> 0
        2 -> 3; 3 -> 2
        4 -> 5; 5 -> 4
        else -> 4
    }
}
