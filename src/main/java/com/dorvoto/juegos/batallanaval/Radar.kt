package com.dorvoto.juegos.batallanaval

/**
 * Mi radar de disparos: lo que yo sé que hay en el mar enemigo.
 *
 * Radar nunca mira el tablero del rival; solo procesa los resultados que recibe en cada [Tiro].
 */
class Radar(val op: Opciones) {

    private val marcas = HashMap<Int, Marca>()
    val hundidos = ArrayList<String>()

    /** Casillas de barcos que ya confirmé hundidos. */
    private val casillasHundidas = HashSet<Int>()
    var cuantosHundidos = 0
        private set

    fun marca(i: Int) = marcas[i] ?: Marca.NADA
    fun yaDisparado(i: Int) = marcas.containsKey(i)
    fun disparados() = marcas.size

    /** Casillas tocadas que todavía no pertenecen a un barco confirmado: hay que terminarlas. */
    fun tocadosSinResolver(): List<Int> =
        marcas.filterValues { it == Marca.TOCADO }.keys.toList()

    /** Anota el resultado de un disparo. */
    fun apuntar(t: Tiro) {
        when (t.resultado) {
            Resultado.AGUA    -> marcas[t.casilla] = Marca.AGUA
            Resultado.TOCADO  -> marcas[t.casilla] = Marca.TOCADO
            Resultado.HUNDIDO -> {
                marcas[t.casilla] = Marca.HUNDIDO
                cuantosHundidos++
                t.barco?.let { hundidos += it }
                marcarBarcoHundido(t.casilla, largoDelHundido(t.barco))
            }
        }
        // Only unmarked cells become AGUA, so an existing TOCADO or HUNDIDO mark is never
        // overwritten.
        t.aguaAlrededor.forEach { if (!marcas.containsKey(it)) marcas[it] = Marca.AGUA }
    }

    private fun largoDelHundido(nombre: String?): Int? =
        nombre?.let { n -> op.flota.piezas().firstOrNull { it.nombre == n }?.largo }

    /** Marca HUNDIDO a las casillas tocadas en línea recta que forman el barco hundido. */
    private fun marcarBarcoHundido(desde: Int, largo: Int?) {
        casillasHundidas += desde
        // Buscar hacia las 4 direcciones cuántos tocados seguidos hay.
        // Heurística: expandimos a todo lo que esté TOCADO conectado en línea recta.
        val izq = seguidos(desde, -1, 0)
        val der = seguidos(desde, 1, 0)
        val arr = seguidos(desde, 0, -1)
        val abj = seguidos(desde, 0, 1)
        val horiz = izq + der
        val vert = arr + abj
        // On a tie the horizontal line is used. If both sides are empty, nothing beyond desde is
        // marked.
        val linea = if (horiz.size >= vert.size) listOf(izq, der) else listOf(arr, abj)
        // Without a known length, Int.MAX_VALUE lets the loop run until the connected TOCADO cells
        // run out. The minus one accounts for the sunk cell itself, which is already marked.
        var restantes = (largo ?: Int.MAX_VALUE) - 1
        var k = 0
        // Takes the k-th cell from each side in turn. For example, with largo 4, izq of size 2 and
        // der of size 3, it marks izq[0], der[0] and izq[1], then stops.
        while (restantes > 0 && linea.isNotEmpty()) {
            // Recorremos lado a lado.
            val maxLen = linea.maxOf { it.size }
            if (k >= maxLen) break
            for (lado in linea) {
                if (restantes <= 0) break
                if (k < lado.size) {
                    val c = lado[k]
                    marcas[c] = Marca.HUNDIDO
                    casillasHundidas += c
                    restantes--
                }
            }
            k++
        }
    }

    private fun seguidos(desde: Int, dc: Int, df: Int): List<Int> {
        var c = colDe(desde) + dc
        var f = filDe(desde) + df
        val res = mutableListOf<Int>()
        // Stops at the first cell that is off the board or is not TOCADO, whether it is water,
        // sunk or unmarked.
        while (dentro(c, f) && marcas[idx(c, f)] == Marca.TOCADO) {
            res += idx(c, f)
            c += dc; f += df
        }
        return res
    }

    /** ¿Cabría un barco de este largo iniciando aquí sin chocar con agua conocida? */
    fun cabriaBarco(col: Int, fil: Int, largo: Int, horizontal: Boolean): Boolean {
        for (k in 0 until largo) {
            val c = if (horizontal) col + k else col
            val f = if (horizontal) fil else fil + k
            if (!dentro(c, f)) return false
            val m = marca(idx(c, f))
            // TOCADO cells still count as room, since the ship could be the one already being hit.
            if (m == Marca.AGUA || m == Marca.HUNDIDO) return false
        }
        return true
    }

    /**
     * Largos de barco que aún podrían existir. Si se sabe cuál barco se hundió se quita su largo;
     * si no, se quita uno del final por cada hundido.
     */
    fun largosQueQuedan(): List<Int> {
        val largos = op.flota.piezas().map { it.largo }.toMutableList()
        if (op.decirCualSeHundio) {
            for (nombre in hundidos) {
                // Removes the first entry whose length belongs to a piece with that name. A name
                // not in the fleet removes nothing.
                val n = largos.indexOfFirst { l -> // borrar un barco del largo correcto
                    op.flota.piezas().any { it.nombre == nombre && it.largo == l }
                }
                if (n >= 0) largos.removeAt(n)
            }
        } else {
            // Without names, the last entries in fleet order are dropped, whether or not their
            // length matches the ship that sank.
            repeat(cuantosHundidos) { if (largos.isNotEmpty()) largos.removeAt(largos.lastIndex) }
        }
        return largos
    }
}
