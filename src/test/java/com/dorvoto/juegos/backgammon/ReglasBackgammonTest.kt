package com.dorvoto.juegos.backgammon

import org.junit.Assert.assertEquals
import org.junit.Test

class ReglasBackgammonTest {

    /**
     * Positive counts are white checkers and negative counts black: -2 closes a point.
     */
    private fun tablero(vararg fichas: Pair<Int, Int>): Tablero =
        Tablero.vacio().apply { for ((p, n) in fichas) puntos[p] = n }

    private fun textos(t: Tablero, d1: Int, d2: Int) =
        jugadasLegales(t, BLANCAS, d1, d2).map { it.texto() }.toSet()

    @Test
    fun desdeLaBarraSoloEntraPorUnPuntoAbierto() {
        // 3 entraría en el 22, cerrado por dos negras: solo entra el 5.
        val t = tablero(13 to 1, 22 to -2).apply { barra[BLANCAS] = 1 }
        assertEquals(setOf("b/20 20/17", "b/20 13/10"), textos(t, 3, 5))
        // Con las dos entradas cerradas no hay nada que jugar.
        t.puntos[20] = -2
        // With nothing to play the only legal move is an empty one, not an empty list.
        assertEquals(listOf(Jugada(emptyList())), jugadasLegales(t, BLANCAS, 3, 5))
    }

    @Test
    fun sacarConElDadoJustoOConUnoMayorSoloDesdeLaMasAtrasada() {
        val t = tablero(6 to 1, 3 to 1, 24 to -2)
        // El 3 saca del 3; el 5 no saca del 3 mientras quede una en el 6.
        assertEquals(setOf("3/f 6/1", "6/1 3/f", "6/3 3/f"), textos(t, 3, 5))
    }

    @Test
    fun hayQueJugarLosDosDadosOElMasAlto() {
        // El 6 no sale primero, pero 13/11 deja jugarlo: no vale quedarse en 13/11.
        assertEquals(setOf("13/11 11/5"), textos(tablero(13 to 1, 9 to 1, 7 to -2, 3 to -2), 6, 2))
        // Solo cabe un dado: ha de ser el 6.
        assertEquals(setOf("13/7"), textos(tablero(13 to 1, 5 to -2), 6, 2))
    }

    @Test
    fun comoTerminaSencillaGammonYBackgammon() {
        // White has all 15 off and black one, so it is a single win. With none off it becomes
        // gammon.
        val t = tablero(13 to -14).apply { fuera[BLANCAS] = 15; fuera[NEGRAS] = 1 }
        assertEquals(-1 to Final.SIGUE, comoTermino(Tablero.deSalida()))
        assertEquals(BLANCAS to Final.SENCILLA, comoTermino(t))
        t.fuera[NEGRAS] = 0; t.puntos[13] = -15
        assertEquals(BLANCAS to Final.GAMMON, comoTermino(t))
        t.puntos[13] = -14; t.puntos[3] = -1
        // A black checker left on 3, or on the bar, turns it into backgammon.
        assertEquals(BLANCAS to Final.BACKGAMMON, comoTermino(t))
        t.puntos[3] = 0; t.barra[NEGRAS] = 1
        assertEquals(BLANCAS to Final.BACKGAMMON, comoTermino(t))
    }
}
