package com.dorvoto.juegos.batallanaval

import kotlin.random.Random

class Maquina(
    private val nivel: Nivel,
    private val azar: Random = Random.Default,
) {

    // Decide donde tirar la bomba. Recibe lo que ella ya sabe de tu flota.
    fun elegirDisparo(radar: Radar): Int {
        val libres = (0 until CASILLAS).filter { !radar.yaDisparado(it) }
        // With every cell already fired there is no real choice, so 0 is returned.
        if (libres.isEmpty()) return 0
        val tocados = radar.tocadosSinResolver()

        return when (nivel) {

            Nivel.GRUMETE -> {
                // Si acaba de tocar algo, despues tira al azar por ahi.
                // Nada de rematar ni pensar.
                if (tocados.isEmpty()) libres.random(azar)
                else vecinasDe(tocados, radar).randomOrNull(azar) ?: libres.random(azar)
            }

            Nivel.OFICIAL -> {
                // Con tocados sin hundir intenta rematarlos; si no, tira en damero.
                if (tocados.isNotEmpty()) rematar(tocados, radar) ?: libres.random(azar)
                else conParidad(libres, radar)
            }

            Nivel.ALMIRANTE -> mapaDeProbabilidad(radar, libres)
        }
    }

    // Vecinas libres (arriba abajo izquierda derecha) de las casillas tocadas.
    private fun vecinasDe(tocados: List<Int>, radar: Radar): List<Int> =
        tocados.flatMap { indice ->
            listOf(1 to 0, -1 to 0, 0 to 1, 0 to -1).mapNotNull { (dc, df) ->
                val c = colDe(indice) + dc
                val f = filDe(indice) + df
                if (dentro(c, f) && !radar.yaDisparado(idx(c, f))) idx(c, f) else null
            }
        }.distinct()

    // Cuando ya tiene pedacitos de algun barco: los junta en renglon o columna
    // y remata por los dos extremos. Donde no se lee el patron, le atina a una vecina.
    private fun rematar(tocados: List<Int>, radar: Radar): Int? {
        val tocadoSet = tocados.toSet()
        for (t in tocados) {
            for ((dc, df) in listOf(1 to 0, 0 to 1)) {
                // Computed before the bounds check; on the right edge col+1 wraps into the next
                // row, hence the dentro test that follows.
                val vecina = idx(colDe(t) + dc, filDe(t) + df)
                if (!dentro(colDe(t) + dc, filDe(t) + df) || vecina !in tocadoSet) continue
                // Hay dos tocadas en linea. Exploramos para los dos lados.
                val candidatos = mutableListOf<Int>()
                for (sentido in listOf(1, -1)) {
                    var c = colDe(t); var f = filDe(t)
                    while (true) {
                        // Walks outward along the line of hits; the first cell that is not a hit
                        // ends the walk and is a candidate only if still unfired.
                        c += dc * sentido; f += df * sentido
                        if (!dentro(c, f)) break
                        val i = idx(c, f)
                        if (i !in tocadoSet) {
                            if (!radar.yaDisparado(i)) candidatos.add(i)
                            break
                        }
                    }
                }
                // Only returns when a line of two hits has an open end; otherwise it keeps looking
                // at other hits.
                if (candidatos.isNotEmpty()) return candidatos.random(azar)
            }
        }
        // Una sola tocada y agua alrededor: ni modo, al azar entre las vecinas.
        return vecinasDe(tocados, radar).randomOrNull(azar)
    }

    // Solo cae en las casillas de un damero cuyo paso es el largo del barco
    // mas chico que queda (a lo sumo 4): menos disparos, mismo resultado.
    private fun conParidad(libres: List<Int>, radar: Radar): Int {
        // With no lengths left it assumes 2, so the checkerboard step is still valid.
        val largoMinimo = radar.largosQueQuedan().minOrNull() ?: 2
        // Length-1 ships fit on any cell, so parity filtering would miss them.
        if (largoMinimo <= 1) return libres.random(azar)
        val paso = largoMinimo.coerceAtMost(4)
        // Step 3 keeps cells where col+fil is 0, 3, 6...; every horizontal or vertical run of 3
        // hits one of them.
        val damero = libres.filter { (colDe(it) + filDe(it)) % paso == 0 }
        return (damero.ifEmpty { libres }).random(azar)
    }

    // La probabilidad: pone a prueba cada hueco por donde PODRIA caber cada
    // barco que todavia te queda. Mas acomodos posibles ahi = mas probable.
    // Un acomodo que cubre tocados pesa el cuadrado de cuantos cubre.
    private fun mapaDeProbabilidad(radar: Radar, libres: List<Int>): Int {
        val peso = IntArray(CASILLAS)
        val tocado = radar.tocadosSinResolver().toSet()
        // An empty list falls back to length 2 so the map is never all zero.
        val barcosQueQuedan = radar.largosQueQuedan().ifEmpty { listOf(2) }

        for (largo in barcosQueQuedan) {
            for (fil in 0 until LADO) {
                for (col in 0 until LADO) {
                    for (horizontal in listOf(true, false)) {
                        if (!radar.cabriaBarco(col, fil, largo, horizontal)) continue
                        val casillas = (0 until largo).map { delta ->
                            if (horizontal) idx(col + delta, fil) else idx(col, fil + delta)
                        }
                        val cubiertas = casillas.count { it in tocado }
                        // Si ya sabes que hay barco, todo lo que no lo cubra se tira a la basura.
                        if (tocado.isNotEmpty() && cubiertas == 0) continue
                        // A placement through 2 hits adds 4 to each free cell, one through 1 hit
                        // adds 1, favoring lines of hits.
                        val valor = if (cubiertas == 0) 1 else cubiertas * cubiertas
                        casillas.forEach { if (!radar.yaDisparado(it)) peso[it] += valor }
                    }
                }
            }
        }

        val mejor = libres.maxOf { peso[it] }
        // All-zero weight means no placement fits anywhere free, so it falls back to a random free
        // cell.
        if (mejor == 0) return libres.random(azar)
        // Ties are broken at random so shots are not predictable.
        return libres.filter { peso[it] == mejor }.random(azar)
    }
}
