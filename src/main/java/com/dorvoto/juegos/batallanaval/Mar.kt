package com.dorvoto.juegos.batallanaval

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Tu mar: dónde están puestos los barcos y los disparos que has recibido.
 */
class Mar(val op: Opciones, val barcos: List<Barco>) {
    /**
     * Squares already shot at, including those marked automatically around a sunk ship; a square
     * is counted once even if it is hit again.
     */
    private val recibidos = HashSet<Int>()
    /**
     * Maps each occupied square to its ship; if two ships share a square, the last one in the list
     * wins.
     */
    private val deCasilla = HashMap<Int, Barco>().apply {
        for (barco in barcos) for (s in barco.casillas) put(s, barco)
    }

    /** ¿Ya se disparó a esta casilla? */
    fun yaDispararon(i: Int) = i in recibidos

    /** ¿Tiene este barco todas sus casillas tocadas? */
    fun estaHundido(b: Barco) = b.casillas.all { it in recibidos }

    /** Casillas con barco ya tocadas. */
    fun casillasTocadas() = recibidos.count { it in deCasilla }
    fun todoHundido() = barcos.all { estaHundido(it) }
    fun barcosAFlote(): List<Barco> = barcos.filter { !estaHundido(it) }

    /** Lo que tú ves en tu propio mar. */
    fun marcaPropia(i: Int): Marca {
        if (i !in recibidos) return Marca.NADA
        val b = deCasilla[i] ?: return Marca.AGUA
        return if (estaHundido(b)) Marca.HUNDIDO else Marca.TOCADO
    }

    /** Procesa un disparo recibido en [i] y devuelve el veredicto. */
    fun recibir(i: Int): Tiro {
        // Must be recorded before the sunk check, or the final hit would not count and the ship
        // would never sink.
        recibidos.add(i)
        val b = deCasilla[i] ?: return Tiro(i, Resultado.AGUA)
        // Only the shot that completes the ship reports HUNDIDO; repeating a shot on a ship
        // already sunk reports it again.
        if (!estaHundido(b)) return Tiro(i, Resultado.TOCADO)
        val nombre = if (op.decirCualSeHundio) b.pieza.nombre else null
        // Con sinTocarse, las casillas alrededor del hundido se dan por disparadas.
        val marcados = if (!op.sinTocarse) emptyList<Int>() else buildList {
            val casillas = b.casillas.toSet()
            // The 3x3 neighbourhood of every square of the ship; squares outside the board are
            // discarded.
            for (s in casillas) for (dc in -1..1) for (dr in -1..1) {
                val nc = colDe(s) + dc; val nf = filDe(s) + dr
                if (dentro(nc, nf)) {
                    val k = idx(nc, nf)
                    // add() is false for squares already shot, so each square appears only once in
                    // the list and those already known are not reported again.
                    if (k !in casillas && recibidos.add(k)) add(k)
                }
            }
        }
        return Tiro(i, Resultado.HUNDIDO, nombre, marcados)
    }

    /** Huella SHA-256 de la colocación de los barcos, con la sal al final. */
    fun huella(sal: String) = huellaDe(barcos, sal)

    /** JSON de los barcos. */
    fun aJson(): JSONArray {
        val arr = JSONArray()
        for (b in barcos) arr.put(
            JSONObject()
                .put("id", b.pieza.id).put("n", b.pieza.nombre).put("l", b.pieza.largo)
                .put("c", b.col).put("f", b.fil).put("h", b.horizontal)
        )
        return arr
    }

    companion object {
        fun huellaDe(barcos: List<Barco>, sal: String): String {
            // Sorted by id so the fingerprint does not depend on the order of the list; the same
            // fleet with the same salt always gives the same hex.
            val s = barcos.sortedBy { it.pieza.id }
                .joinToString("|") { "${it.pieza.id},${it.col},${it.fil},${if (it.horizontal) 1 else 0}" } + "#$sal"
            // Uses the platform's default charset; 32 bytes give 64 hex characters.
            return MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
        }

        /** Inverso de [aJson]. */
        fun barcosDeJson(a: JSONArray): List<Barco> = (0 until a.length()).map {
            val o = a.getJSONObject(it)
            Barco(Pieza(o.getInt("id"), o.getString("n"), o.getInt("l")), o.getInt("c"), o.getInt("f"), o.getBoolean("h"))
        }
    }
}
