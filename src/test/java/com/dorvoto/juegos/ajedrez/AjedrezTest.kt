package com.dorvoto.juegos.ajedrez

import com.dorvoto.juegos.enlace.Cable
import com.dorvoto.juegos.enlace.mensaje
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AjedrezTest {
    /**
     * jugadaDeLarga reads moves like "e2e4". The !! fails the test on an unknown move, and the
     * move text is the assertion message.
     */
    private fun PartidaAjedrez.juega(vararg largas: String) =
        largas.forEach { assertTrue(it, jugar(tablero.jugadaDeLarga(it)!!)) }

    @Test
    fun perftDesdeElComienzo() {
        val t = Tablero()
        // 20, 400 and 8902 nodes at depths 1 to 3. The FEN check then shows perft leaves the board
        // as it found it.
        assertEquals(listOf(20L, 400L, 8902L), (1..3).map { perft(t, it) })
        assertEquals(Tablero.FEN_INICIAL, t.fen())
    }

    // Posición 4 de la wiki de programación de ajedrez: enroques, al paso y coronaciones.
    @Test
    fun perftConEnroqueAlPasoYCorona() {
        val t = Tablero().apply { ponerFen("r3k2r/Pppp1ppp/1b3nbN/nP6/BBP1P3/q4N2/Pp1P2PP/R2Q1RK1 w kq - 0 1") }
        // Expected counts for this position: 6, 264 and 9467 at depths 1 to 3.
        assertEquals(listOf(6L, 264L, 9467L), (1..3).map { perft(t, it) })
    }

    @Test
    fun mateAhogadoYRepeticionTerminanLaPartida() {
        val mate = PartidaAjedrez(ModoAjedrez.MISMO_TELEFONO).apply { juega("f2f3", "e7e5", "g2g4", "d8h4") }
        assertEquals(Final.MATE, mate.final)
        assertEquals("Jaque mate — ganan las negras", mate.aviso)
        // After mate no move is accepted.
        assertFalse(mate.jugar(Jugada(casillaDeNombre("a2"), casillaDeNombre("a3"))))

        val ahogado = PartidaAjedrez(ModoAjedrez.MISMO_TELEFONO)
        // White to move. After f5f7 the black king on h8 has no legal move and is not in check.
        ahogado.tablero.ponerFen("7k/8/6K1/5Q2/8/8/8/8 w - - 0 1")
        ahogado.juega("f5f7")
        assertEquals(Final.AHOGADO, ahogado.final)

        val repite = PartidaAjedrez(ModoAjedrez.MISMO_TELEFONO)
        // The start position is then on the board twice: at the start and after four moves. The
        // eighth move below brings it back a third time.
        repite.juega("g1f3", "g8f6", "f3g1", "f6g8", "g1f3", "g8f6", "f3g1")
        assertEquals(Final.SIGUE, repite.final)
        repite.juega("f6g8")
        assertEquals(Final.TABLAS_REPETICION, repite.final)
        assertTrue(repite.terminada)
    }

    // Rey y dama contra rey solo: si se le acaba el tiempo a la dama, el rey solo no puede dar
    // mate y son tablas; si se le acaba al rey solo, ganan las de la dama.
    @Test
    fun seAcabaElTiempo() {
        // Fifty tics run out the clock of the side to move in both positions.
        fun conReloj(fen: String) = PartidaAjedrez(ModoAjedrez.MISMO_TELEFONO, reloj = Reloj(ModoReloj.POR_JUGADOR, 5))
            .apply { tablero.ponerFen(fen); repeat(50) { tic() } }
        val dama = conReloj("4k3/8/8/8/8/8/8/3QK3 w - - 0 1")
        assertEquals(BLANCO, dama.perdioPorTiempo)
        assertEquals(Final.TABLAS_MATERIAL, dama.final)
        val reySolo = conReloj("4k3/8/8/8/8/8/8/3QK3 b - - 0 1")
        assertEquals(Final.ABANDONO, reySolo.final)
        assertEquals("Se acabó el tiempo — ganan las blancas", reySolo.aviso)
        // Lo mismo cuando el aviso llega por el cable: al otro (las de la dama) se le acabó.
        val porCable = PartidaAjedrez(ModoAjedrez.BLUETOOTH, null, NEGRO)
        porCable.tablero.ponerFen("4k3/8/8/8/8/8/8/3QK3 w - - 0 1")
        porCable.recibir(mensaje("tiempo"))
        assertEquals(Final.TABLAS_MATERIAL, porCable.final)
    }

    // Un cable de prueba: lo que se manda por una punta lo recibe la partida de la otra.
    private class Punta(override val nombreDelOtro: String) : Cable {
        lateinit var otra: PartidaAjedrez
        var pierde = false
        override fun mandar(obj: JSONObject): Boolean {
            // The string round trip hands the other side a copy, as a real link would. pierde
            // drops one message, then resets.
            if (pierde) pierde = false else otra.recibir(JSONObject(obj.toString()))
            return true
        }
    }

    @Test
    fun dosTelefonosPorElCable() {
        val aNegras = Punta("Negras"); val aBlancas = Punta("Blancas")
        val blancas = PartidaAjedrez(ModoAjedrez.BLUETOOTH, aNegras, BLANCO)
        val negras = PartidaAjedrez(ModoAjedrez.BLUETOOTH, aBlancas, NEGRO)
        aNegras.otra = negras; aBlancas.otra = blancas
        assertFalse(negras.puedoJugar())
        blancas.juega("e2e4")
        assertFalse(blancas.puedoJugar())
        negras.juega("e7e5")
        blancas.juega("g1f3")
        negras.juega("b8c6")
        assertEquals(blancas.tablero.fen(), negras.tablero.fen())
        assertEquals(listOf("e2e4", "e7e5", "g1f3", "b8c6"), negras.registro.map { it.texto })
        assertEquals("Jugó b8c6", blancas.loQueHizoElOtro)
        assertEquals("Tu turno", blancas.aviso)
        assertFalse(blancas.hayQueRepetir)
        // The resignation is lost once: it is resent, though the game is over, until confirmed.
        aBlancas.pierde = true
        negras.rendirse()
        assertTrue(negras.hayQueRepetir)
        negras.repetirLoQueFalta()
        assertFalse(negras.hayQueRepetir)
        assertEquals(Final.ABANDONO, blancas.final)
        assertEquals("Abandono — ganan las blancas", blancas.aviso)
    }
}
