/*
 * Plays thirty Bluetooth-mode Chinese-checkers moves between two PartidaChinas joined by an
 * in-memory cable. After each move it checks that both copies agree on board, turn and last move.
 * It then drops one message to check that a surrender stays pending until it is resent.
 */
package com.dorvoto.juegos.chinas

import com.dorvoto.juegos.enlace.Conversacion
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PartidaChinasTest {
    // Un extremo del cable: lo que se manda llega, como texto, al otro extremo.
    private class Extremo : Conversacion {
        var otro: Extremo? = null
        override val nombreDelOtro = "Otro"
        override var alCortarse: (() -> Unit)? = null
        override var alRecibir: ((JSONObject) -> Unit)? = null
        var pierde = false
        override fun mandar(obj: JSONObject): Boolean {
            if (pierde) pierde = false else otro?.alRecibir?.invoke(JSONObject(obj.toString()))
            return true
        }
    }

    @Test
    fun dosTelefonosCoincidenJugadaAJugada() {
        val cables = listOf(Extremo(), Extremo())
        cables[0].otro = cables[1]; cables[1].otro = cables[0]
        // Each list entry is used as the game itself, so atendiendo hands back the PartidaChinas
        // it was called on.
        val p = List(2) { PartidaChinas(ModoChinas.BLUETOOTH, cables[it], yoSoy = it).atendiendo(cables[it]) }
        var saltos = 0
        repeat(30) { k ->
            val yo = p[k % 2]; val otro = p[1 - k % 2]
            assertTrue(yo.puedoJugar()); assertFalse(otro.puedoJugar())
            // La jugada más larga: pronto son cadenas de saltos.
            val j = yo.estado.jugadasBuenas().maxBy { it.camino.size }
            if (j.camino.size > 2) saltos++
            assertTrue(yo.jugar(j))
            assertArrayEquals(yo.estado.de, otro.estado.de)
            assertEquals(yo.estado.turno, otro.estado.turno)
            assertEquals(j, otro.ultima)
            assertFalse(yo.hayQueRepetir || otro.descuadre)
        }
        assertTrue(saltos > 0)
        // Thirty is an even count, so the turn is back with player 0.
        assertEquals("Tu turno", p[0].aviso)
        // The surrender is lost once: it is resent, though the game is over here, until confirmed.
        cables[1].pierde = true
        p[1].rendirse()
        assertTrue(p[1].hayQueRepetir)
        p[1].repetirLoQueFalta()
        assertFalse(p[1].hayQueRepetir)
        assertEquals("Ganaste", p[0].aviso)
        assertEquals("Perdiste", p[1].aviso)
    }
}
