/*
 * Checks the Chinese-checkers Estado rules directly, with no screen. It covers where each player
 * count's pieces start and must end, which steps and jump chains a piece gets, which of those its
 * destination allows, when a player wins, and what surrendering does. Most tests start from a
 * board emptied with vacio and place single pieces by coordinate through n, so each rule is seen
 * on its own. Cells of de hold the owning player's number, or -1 for an empty hole.
 */
package com.dorvoto.juegos.chinas

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class EstadoTest {
    /**
     * Maps (x, y) board coordinates to the hole index used by de and by moves.
     */
    private fun Estado.n(x: Int, y: Int) = estrella.numeroDe(Hueco(x, y))
    /**
     * Sets every hole to -1 (empty) and returns the same Estado, so it chains after the
     * constructor.
     */
    private fun Estado.vacio() = apply { de.fill(-1) }

    @Test
    fun casasYMetasParaDosTresCuatroYSeis() {
        // Each entry pairs a player count with the expected home point of each seat; for example,
        // with three players seat 1 starts on point 2.
        for ((cuantos, casas) in listOf(2 to listOf(0, 1), 3 to listOf(0, 2, 5), 4 to listOf(0, 4, 1, 5), 6 to listOf(0, 4, 2, 1, 5, 3))) {
            val e = Estado(jugadores = cuantos)
            assertEquals(121, e.estrella.cuantos)
            assertEquals(casas, e.casaDe.toList())
            for (j in 0 until cuantos) {
                // Each seat's pieces are exactly the holes of its home point, in the same order.
                assertEquals(e.estrella.puntas[casas[j]], e.fichasDe(j))
                // La meta es la punta de enfrente: cada hueco reflejado por el centro.
                val meta = e.estrella.puntas[e.metaDe[j]].map { e.estrella.huecos[it] }.toSet()
                assertEquals(e.estrella.puntas[casas[j]].map { e.estrella.huecos[it].let { h -> Hueco(-h.x, -h.y) } }.toSet(), meta)
            }
        }
        // De tres, las tres metas empiezan vacías.
        val tres = Estado(jugadores = 3)
        // With three players no goal is anyone's home, so every goal hole is -1 at the start.
        assertTrue((0 until 3).all { j -> tres.estrella.puntas[tres.metaDe[j]].all { tres.de[it] == -1 } })
        // runCatching keeps the constructor's exception so its message can be compared: five
        // players are refused.
        assertEquals("Damas chinas de 5 no existe", runCatching { Estado(jugadores = 5) }.exceptionOrNull()?.message)
    }

    @Test
    fun pasosYCadenasDeSaltosSinVolverAlPrincipio() {
        val e = Estado().vacio()
        val a = e.n(0, 0)
        e.de[a] = 0
        // Player 1 blocks (1, 0) and (0, 1) beside the piece, and (2, 1) beside the landing hole
        // (2, 0), so one chain can jump twice.
        for ((x, y) in listOf(1 to 0, 2 to 1, 0 to 1)) e.de[e.n(x, y)] = 1
        val caminos = e.jugadasDe(a).map { j -> j.camino.map { e.estrella.huecos[it].let { h -> h.x to h.y } } }.toSet()
        val o = 0 to 0
        // Steps reach the four free neighbours. Every stop of a chain is its own move, so both (2,
        // 0) and (2, 0)->(2, 2) appear. Jumping back over (1, 0) or (0, 1) would land on (0, 0),
        // so it is left out.
        assertEquals(setOf(
            listOf(o, -1 to 0), listOf(o, 0 to -1), listOf(o, 1 to -1), listOf(o, -1 to 1),
            listOf(o, 2 to 0), listOf(o, 2 to 0, 2 to 2), listOf(o, 0 to 2),
        ), caminos)
        // Las fichas del otro no se mueven en mi turno, y el tablero queda como estaba.
        assertTrue(e.jugadasDe(e.n(1, 0)).isEmpty())
        assertEquals(0, e.de[a])
    }

    @Test
    fun niPuntaAjenaNiSalirDeLaMeta() {
        val e = Estado().vacio()
        val borde = e.n(4, 0)
        val enMeta = e.n(1, -5)
        // Both pieces belong to player 0, whose turn it is; (1, -5) is one of its goal holes.
        e.de[borde] = 0; e.de[enMeta] = 0
        // De (4, 0) un paso cae en la punta 2, que no es ni su salida ni su meta.
        assertTrue(e.jugadasDe(borde).any { it.hasta == e.n(5, -1) })
        // jugadasDe lists moves by board geometry alone, while jugadasBuenasDe and jugar also
        // check the destination, so the same move is dropped by the first and refused by the
        // second.
        assertFalse(e.jugadasBuenasDe(borde).any { it.hasta == e.n(5, -1) })
        assertFalse(e.jugar(Jugada(listOf(borde, e.n(5, -1)))))
        // En la meta solo se mueve dentro de ella.
        assertEquals(setOf(e.n(2, -5), e.n(2, -6)), e.jugadasBuenasDe(enMeta).map { it.hasta }.toSet())
        assertFalse(e.jugar(Jugada(listOf(enMeta, e.n(1, -4)))))
        // A la propia salida sí se vuelve.
        val junto = e.n(-1, 4)
        e.de[junto] = 0
        // A successful jugar passes the turn, here from 0 to 1 in the default game.
        assertTrue(e.jugar(Jugada(listOf(junto, e.n(-1, 5)))))
        assertEquals(1, e.turno)
    }

    @Test
    fun ganaQuienLlenaSuMeta() {
        val e = Estado().vacio()
        val meta = e.estrella.puntas[e.metaDe[0]]
        val ultimo = e.n(1, -5)
        // Player 0 fills its whole goal except (1, -5) and gets one more piece at (1, -4), one
        // step away; player 1 has a single piece at the centre.
        for (h in meta) if (h != ultimo) e.de[h] = 0
        e.de[e.n(1, -4)] = 0
        e.de[e.n(0, 0)] = 1
        assertNull(e.ganador)
        assertTrue(e.jugar(Jugada(listOf(e.n(1, -4), ultimo))))
        // Filling the last goal hole makes player 0 the winner at once, and the turn stays with it
        // instead of passing.
        assertEquals(0, e.ganador)
        assertEquals(0, e.turno)
    }

    @Test
    fun quienSeRindeSaleYElUltimoGana() {
        val e = Estado(jugadores = 3)
        // In a three-player game the surrendering seat's pieces leave the board and the turn moves
        // to the next seat; with two seats left there is no winner yet.
        e.rendirse(0)
        assertEquals(1, e.turno)
        assertTrue(e.fichasDe(0).isEmpty())
        assertNull(e.ganador)
        // Once seat 2 also surrenders, seat 1 is the only one left and wins.
        e.rendirse(2)
        assertEquals(1, e.ganador)
    }
}
