/*
 * Exercises the Muros rules on the short board: pawn steps, jumps and diagonals, each reason a
 * wall can be refused, and a full same-phone game through PartidaMuros with its messages and move
 * log. Moves are written as text and parsed by jugadaDeTexto. A square such as c2 is a move, and a
 * trailing h or v makes it a wall.
 */
package com.dorvoto.juegos.muros

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class EstadoTest {
    /**
     * The !! turns unparsable text into a test failure; c and m below also fail if the text parses
     * as the other kind of move.
     */
    private fun j(texto: String) = jugadaDeTexto(texto, Tamano.CORTO.lado)!!
    private fun c(texto: String) = (j(texto) as Jugada.Mover).casilla
    private fun m(texto: String) = (j(texto) as Jugada.Poner).muro
    private fun casillas(vararg t: String) = t.map { c(it) }.toSet()

    @Test
    fun pasosSaltosYDiagonales() {
        val e = Estado(Tamano.CORTO)
        // Player 0's only steps are c2, b1 and d1, so c3, two squares ahead, is refused.
        assertEquals(casillas("c2", "b1", "d1"), e.movimientosLegales(0).toSet())
        assertFalse(e.jugar(j("c3")))
        // Player 0 plays c2, player 1 plays c4, then player 0 plays c3, leaving the pawns face to
        // face on c3 and c4 with player 1 to move.
        for (t in listOf("c2", "c4", "c3")) assertTrue(e.jugar(j(t)))
        // Frente a frente: se salta por encima.
        assertEquals(casillas("c5", "b4", "d4", "c2"), e.movimientosLegales(1).toSet())
        // Con un muro detrás del otro, quedan las diagonales.
        assertTrue(e.jugar(j("c2h")))
        // movimientosLegales takes the player as an argument, so player 1's options can be read
        // even though placing the wall passed the turn to player 0.
        assertEquals(casillas("c5", "b4", "d4", "b3", "d3"), e.movimientosLegales(1).toSet())
    }

    @Test
    fun murosRechazadosPorCadaEstorbo() {
        val e = Estado(Tamano.CORTO)
        assertTrue(e.jugar(j("a1h")))
        assertTrue(e.jugar(j("c1h")))
        // Built directly rather than parsed, at a position outside the short board.
        assertEquals(Estorbo.FUERA, e.sePuedePoner(Muro(4, 0, Sentido.HORIZONTAL), 0))
        // c1v crosses c1h where the two meet.
        assertEquals(Estorbo.CRUZ_OCUPADA, e.sePuedePoner(m("c1v"), 0))
        assertEquals(Estorbo.SE_SOLAPA, e.sePuedePoner(m("b1h"), 0))
        // d1v cerraría a a1..d1 el último camino del jugador 1.
        assertEquals(Estorbo.ENCIERRA, e.sePuedePoner(m("d1v"), 0))
        assertFalse(e.jugar(j("d1v")))
        // The refused wall is not counted: a1h alone left player 0 with 2. The turn also stays
        // with player 0, whose next play is a3h.
        assertEquals(2, e.murosQuedan[0])
        assertTrue(e.hayCamino(0))
        assertTrue(e.jugar(j("a3h")))
        assertTrue(e.jugar(j("c4")))
        assertTrue(e.jugar(j("c3h")))
        assertTrue(e.jugar(j("b4")))
        // Player 0 has spent its three walls on a1h, a3h and c3h. sePuedePoner checks the player
        // passed in rather than whose turn it is, so player 1, with two left, may still place a2v.
        assertEquals(Estorbo.SIN_MUROS, e.sePuedePoner(m("a2v"), 0))
        assertEquals(Estorbo.VALE, e.sePuedePoner(m("a2v"), 1))
    }

    @Test
    fun partidaEnUnTelefonoHastaElGanador() {
        val p = PartidaMuros(ModoMuros.MISMO_TELEFONO, Tamano.CORTO)
        assertEquals("Turno del jugador 1", p.aviso)
        for (t in listOf("c2", "c4", "c3", "c2", "a1h")) assertTrue(t, p.jugar(j(t)))
        assertEquals(2, p.estado.murosQuedan[0])
        // Player 1 has jumped over to c2, so one step to c1 remains.
        assertEquals(1, p.pasosQueFaltan(1))
        assertEquals("Turno del jugador 2", p.aviso)
        // c3 is held by player 0's pawn.
        assertFalse(p.jugar(j("c3")))
        assertNull(p.estado.ganador)
        assertTrue(p.jugar(j("c1")))
        assertEquals(1, p.estado.ganador)
        assertTrue(p.terminada)
        assertEquals("Gana el jugador 2", p.aviso)
        // After the win, moves are refused, and the registro check below shows the refused ones
        // are never logged.
        assertFalse(p.jugar(j("c4")))
        assertEquals(listOf("c2", "c4", "c3", "c2", "a1h", "c1"), p.registro.map { it.texto })
        assertEquals(listOf(0, 1, 0, 1, 0, 1), p.registro.map { it.jugador })
    }
}
