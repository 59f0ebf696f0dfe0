/*
 * Checks the Racimo rules. A stone placed on the table either stays there (LIMPIA) or, if it
 * touches others, takes that whole cluster into the placer's hand (RACIMO); placements off the
 * table or out of turn are refused. Further tests play whole PartidaRacimo games to the turn cap
 * for a draw, a win by time and a win by emptying the hand. The last one links two Bluetooth-mode
 * games through an in-memory pair to check that they stay equal and that a lost surrender is
 * resent.
 */
package com.dorvoto.juegos.racimo

import com.dorvoto.juegos.enlace.Conversacion
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class EstadoTest {
    /**
     * a and b are 10000 apart, so stones placed there only ever meet stones on the same spot.
     */
    private val a = -5000 to 0
    private val b = 5000 to 0

    /**
     * Passes a coordinate pair to the game's two-argument poner.
     */
    private fun PartidaRacimo.poner(sitio: Pair<Int, Int>) = poner(sitio.first, sitio.second)

    /** Cada uno pone en su sitio y al turno siguiente se la lleva: 4 turnos sin que cambie nada. */
    private fun PartidaRacimo.vueltas(n: Int) = repeat(n) { listOf(a, b, a, b).forEach { poner(it) } }

    @Test fun unaLimpiaQuedaEnLaMesaYPasaElTurno() {
        val e = Estado()
        // Estado.poner takes the player first. A stone touching nothing stays on the table, the
        // hand drops from 12 to 11 and the turn passes.
        assertEquals(Puesta.LIMPIA, e.poner(0, 0, 0))
        assertEquals(listOf(Piedra(0, 0, 0)), e.puestas)
        assertEquals(11, e.enMano[0])
        assertEquals(1, e.turno)
    }

    @Test fun elQuePegaSeLlevaElRacimoEnteroYSeQuedaSuPiedra() {
        val e = Estado()
        // Player 0 places at -2000, player 1 at 2000, then player 0 at 6000; a cluster can mix
        // stones of both owners.
        e.poner(0, -2000, 0); e.poner(1, 2000, 0); e.poner(0, 6000, 0)
        // (0, 0) toca las dos primeras, no la tercera.
        assertEquals(Puesta.RACIMO, e.poner(1, 0, 0))
        assertEquals(listOf(Piedra(6000, 0, 0)), e.puestas)
        // Player 1 had 11 after its first stone; it gains the 2 stones taken, and its placing
        // stone never leaves the hand, giving 13.
        assertEquals(13, e.enMano[1])
        // ultimoRacimo keeps the taken stones with each stone's owner.
        assertEquals(listOf(Piedra(-2000, 0, 0), Piedra(2000, 0, 1)), e.ultimoRacimo)
        assertEquals(0, e.turno)
    }

    @Test fun fueraDeLaMesaOFueraDeTurnoNoCuenta() {
        val e = Estado()
        // (8900, 6900) is off the table. The refusal neither places a stone nor counts or passes a
        // turn, so player 1 is still out of turn.
        assertEquals(Puesta.FUERA, e.poner(0, 8900, 6900))
        assertEquals(Puesta.NO_TOCA, e.poner(1, 0, 0))
        assertTrue(e.puestas.isEmpty())
        assertEquals(0, e.turnosJugados)
        assertEquals(0, e.turno)
    }

    @Test fun alToparLosTurnosGanaQuienMenosTieneOEsEmpate() {
        // 30 rounds are 120 turns, and both hands end back at 12, so the game is a draw.
        val empate = PartidaRacimo(ModoRacimo.MISMO_TELEFONO).apply { vueltas(30) }
        assertTrue(empate.estado.tablas)
        assertEquals("Se acabó el tiempo — empate", empate.aviso)

        val p = PartidaRacimo(ModoRacimo.MISMO_TELEFONO).apply { vueltas(29) }
        // 29 rounds are 116 turns. These three placements reach 119, leaving player 0 with 10 in
        // hand and two stones on the table, and the game is not over yet.
        p.poner(a); p.poner(b); p.poner(0, 5000)
        assertFalse(p.terminada)
        // El último turno es un racimo: también cuenta para el tope.
        assertEquals(Puesta.RACIMO, p.poner(b))
        assertEquals(0, p.estado.ganador)
        assertEquals("Gana Jugador 1 (por tiempo)", p.aviso)
    }

    @Test fun quienVaciaLaManoEnElUltimoTurnoNoGanaPorTiempo() {
        val p = PartidaRacimo(ModoRacimo.MISMO_TELEFONO)
        // Four x values times three y values give 12 sites, as many stones as a full hand.
        val sitios = (-6000..3000 step 3000).flatMap { x -> listOf(-4000, -1000, 2000).map { x to it } }
        // El segundo pone y recoge 24 veces, luego suelta sus 12 en el último de sus turnos.
        val suyos = List(48) { sitios[0] } + sitios
        // 60 rounds of two placements make the 120 turns. Player 0's repeated stone at (0, 5500)
        // is placed and taken back in alternate rounds.
        for (sitio in suyos) { p.poner(0, 5500); p.poner(sitio) }
        assertEquals(0, p.estado.turnosQueQuedan())
        assertEquals(1, p.estado.ganador)
        // Emptying the hand wins outright, so the message has no by-time note, even on the last
        // turn.
        assertEquals("Gana Jugador 2", p.aviso)
    }

    private class Punta : Conversacion {
        /**
         * Must be set on both ends before anything is sent.
         */
        lateinit var otra: Punta
        override val nombreDelOtro = "otro"
        override var alCortarse: (() -> Unit)? = null
        override var alRecibir: ((JSONObject) -> Unit)? = null
        var pierde = false
        /**
         * Delivers a reparsed copy to the other end, drops one message when pierde is set, and
         * always reports success.
         */
        override fun mandar(obj: JSONObject): Boolean {
            if (pierde) pierde = false else otra.alRecibir?.invoke(JSONObject(obj.toString()))
            return true
        }
    }

    @Test fun dosPartidasEnlazadasCoinciden() {
        val (pa, pb) = Punta() to Punta()
        pa.otra = pb; pb.otra = pa
        val uno = PartidaRacimo(ModoRacimo.BLUETOOTH, pa, yoSoy = 0).atendiendo(pa)
        val dos = PartidaRacimo(ModoRacimo.BLUETOOTH, pb, yoSoy = 1).atendiendo(pb)
        uno.poner(-2000, 0)
        // Placing again before player 1 has moved is refused as out of turn.
        assertEquals(Puesta.NO_TOCA, uno.poner(6000, 0))
        dos.poner(2000, 0)
        // This stone touches the stones at -2000 and 2000, so player 0 takes both.
        uno.poner(0, 0)
        for (p in listOf(uno, dos)) {
            assertTrue(p.estado.puestas.isEmpty())
            assertEquals(listOf(13, 11), p.estado.enMano.toList())
            assertEquals(1, p.estado.turno)
            assertFalse(p.hayQueRepetir)
        }
        // The other phone describes player 0's cluster, and dos, as player 1, now has the turn.
        assertEquals("Jugador 1 pegó 2 y se las llevó", dos.loQueHizoElOtro)
        assertEquals("Tu turno", dos.aviso)
        // The surrender is lost once: it is resent, though the game is over here, until confirmed.
        pb.pierde = true
        dos.rendirse()
        assertTrue(dos.hayQueRepetir)
        dos.repetirLoQueFalta()
        assertFalse(dos.hayQueRepetir)
        assertEquals("Ganaste", uno.aviso)
        assertEquals("Perdiste", dos.aviso)
    }
}
