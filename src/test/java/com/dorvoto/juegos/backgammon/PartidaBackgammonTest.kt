/*
 * Links two PartidaBackgammon objects through an in-memory Cable and checks that both sides stay
 * in agreement. The first test plays a whole RAPIDA game in which each side always takes its first
 * possible step. The second test drops one message to show that a resignation stays pending until
 * it is resent. The shared pierde flag drops exactly the next message sent on either cable.
 */
package com.dorvoto.juegos.backgammon

import com.dorvoto.juegos.enlace.Cable
import kotlin.random.Random
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PartidaBackgammonTest {

    /** Con [pierde], el próximo mensaje se pierde por el camino. */
    private var pierde = false

    /** Lo que manda uno le llega al otro, como texto. */
    private fun cable(otro: () -> PartidaBackgammon) = object : Cable {
        override val nombreDelOtro = "El otro"
        override fun mandar(obj: JSONObject): Boolean {
            // Rebuilding from the string hands the receiver its own JSONObject. A dropped message
            // still returns true, so the sender cannot tell it from one that was delivered.
            if (pierde) pierde = false else otro().recibir(JSONObject(obj.toString()))
            return true
        }
    }

    @Test
    fun dosTelefonosJueganHastaElFinalYCoincidenEnElResultado() {
        // Both sides get the same first player and opening dice, while later rolls come from
        // different seeds.
        val (primero, dados) = tiradaDeSalida(Random(3))
        lateinit var b: PartidaBackgammon
        val a = PartidaBackgammon(ModoBg.BLUETOOTH, cable { b }, 0, Variante.RAPIDA, primero, dados, azar = Random(1))
        b = PartidaBackgammon(ModoBg.BLUETOOTH, cable { a }, 1, Variante.RAPIDA, primero, dados, azar = Random(2))
        var turnos = 0
        // Only a's end is tested, and the 500-turn cap fails a game that never finishes.
        while (!a.terminada) {
            assertTrue(++turnos < 500)
            // The turn is read from a alone, which relies on both sides agreeing on whose turn it
            // is.
            val p = if (a.turno == 0) a else b
            p.tirar()
            while (true) p.dar(p.pasosPosibles().firstOrNull() ?: break)
            // Como la pantalla: solo se confirma con la partida en juego y la jugada completa.
            assertTrue(!p.terminada && p.puedoJugar() && (p.jugadaCompleta || p.bloqueado))
            assertTrue(p.confirmar())
        }
        assertTrue(b.terminada)
        assertNotEquals(Final.SIGUE, a.final)
        assertEquals(a.ganador to a.final, b.ganador to b.final)
        // Same log, same board fingerprint and same result on both phones mean no move was lost or
        // applied twice.
        assertEquals(a.registro.toList(), b.registro.toList())
        assertEquals(a.tablero.huella(), b.tablero.huella())
        assertTrue(!a.esperando && !b.esperando)
    }

    @Test
    fun laRendicionPerdidaSeRepiteAunqueLaPartidaYaTermino() {
        lateinit var b: PartidaBackgammon
        val a = PartidaBackgammon(ModoBg.BLUETOOTH, cable { b }, 0, Variante.RAPIDA)
        b = PartidaBackgammon(ModoBg.BLUETOOTH, cable { a }, 1, Variante.RAPIDA)
        // The resignation is the next message, so it is the one dropped. a ends at once but keeps
        // hayQueRepetir set until the resend, after which b must name player 1 as winner.
        pierde = true
        a.rendirse()
        assertTrue(a.terminada && a.hayQueRepetir)
        a.repetirLoQueFalta()
        assertFalse(a.hayQueRepetir)
        assertEquals(1, b.ganador)
    }
}
