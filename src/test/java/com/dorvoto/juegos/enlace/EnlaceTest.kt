package com.dorvoto.juegos.enlace

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dorvoto.juegos.batallanaval.Desenlace
import com.dorvoto.juegos.batallanaval.Fase
import com.dorvoto.juegos.batallanaval.Modo
import com.dorvoto.juegos.batallanaval.Opciones
import com.dorvoto.juegos.batallanaval.Partida
import com.dorvoto.juegos.batallanaval.colocarAlAzar
import java.util.UUID
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothDevice

/** Dos enlaces, uno que invita y otro que se une, hablando por las sombras de Bluetooth. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SombraAdaptador::class])
class EnlaceTest {
    private val contexto = ApplicationProvider.getApplicationContext<Application>()
    private val anfitrion = Enlace()
    private val invitado = Enlace()
    private val op = Opciones()
    private val ajenas = escuchas()

    @Before
    fun enlazar() {
        encenderBluetooth()
        anfitrion.invitar(contexto)
        conectar { invitado.unirse(contexto, aparato) }
        esperar { anfitrion.conectado && invitado.conectado }
    }

    /**
     * Cortar deja ir los hilos del relevo. Lo que las escuchas escribieron en el estado de Compose
     * pasa por el hilo principal antes de acabar: si no, Compose no se aquieta en las pruebas
     * siguientes.
     */
    @After
    fun cortar() {
        val nuestras = escuchas() - ajenas
        anfitrion.cortar(); invitado.cortar()
        nuestras.forEach { it.join(5_000) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Como App al colocar la flota: la partida atiende el enlace y manda su huella. */
    private fun partida(enlace: Enlace, empiezoYo: Boolean) =
        Partida(Modo.BLUETOOTH, op, enlace = enlace, empiezoYo = empiezoYo).also { p ->
            enlace.alRecibir = { p.recibir(it) }
            enlace.alCortarse = { p.seCortoElCable() }
        }

    private fun Partida.colocar(semilla: Int) = miFlotaEsta(colocarAlAzar(op, Random(semilla))!!)

    @Test
    fun seSaludanConNombresYOpciones() {
        var saludado = false
        invitado.alSaludar = { saludado = true }
        anfitrion.mandar(hola("Ana", "batalla-naval", op.aJson()))
        invitado.mandar(hola("Berta", "batalla-naval", null))
        esperar { saludado && anfitrion.nombreDelOtro != null }
        assertEquals("Ana", invitado.nombreDelOtro)
        assertEquals(op, Opciones.deJson(invitado.opcionesDelOtro!!))
        assertEquals("Berta", anfitrion.nombreDelOtro)
        assertEquals(null, anfitrion.opcionesDelOtro)
    }

    @Test
    fun unaBatallaEnteraTerminaConUnGanadorYLaHuellaCuadra() {
        val a = partida(anfitrion, empiezoYo = false)
        val b = partida(invitado, empiezoYo = true)
        a.colocar(1); b.colocar(2)
        esperar { a.fase == Fase.JUGANDO && b.fase == Fase.JUGANDO }
        // Each side shoots its squares in order, one shot at a time, until both see the end.
        val siguiente = IntArray(2)
        while (a.fase != Fase.FIN || b.fase != Fase.FIN) {
            listOf(a, b).forEachIndexed { k, p ->
                if (p.puedoDisparar(siguiente[k])) { p.disparar(siguiente[k]++); esperar { !p.rivalPensando } }
            }
            Thread.sleep(1)
        }
        assertEquals(setOf(Desenlace.GANE, Desenlace.PERDI), setOf(a.desenlace, b.desenlace))
        esperar { a.huellaDelRivalCuadra != null && b.huellaDelRivalCuadra != null }
        assertTrue(a.huellaDelRivalCuadra!! && b.huellaDelRivalCuadra!!)
    }

    @Test
    fun laSegundaPartidaEmpiezaAunqueSuHuellaLlegueAntes() {
        partida(anfitrion, false); partida(invitado, true)
        // The old link's listeners end before the new link starts, as they do while a person taps.
        val escuchas = escuchas() - ajenas
        anfitrion.cortar(); invitado.cortar()
        escuchas.forEach { it.join(5_000) }
        encenderBluetooth()
        anfitrion.invitar(contexto)
        conectar { invitado.unirse(contexto, aparato) }
        esperar { anfitrion.conectado && invitado.conectado }
        // The joiner places its fleet first; its "listo" reaches the inviter while it still places.
        val b = partida(invitado, true).apply { colocar(2) }
        Thread.sleep(300)
        val a = partida(anfitrion, false).apply { colocar(1) }
        esperar { a.fase == Fase.JUGANDO && b.fase == Fase.JUGANDO }
    }

    @Test
    fun siElOtroCortaLlegaAlCortarse() {
        var cortado = false
        invitado.alCortarse = { cortado = true }
        anfitrion.cortar()
        esperar { cortado }
        assertEquals(EstadoEnlace.APAGADO, invitado.estado)
    }

    @Test
    fun invitarOtraVezSinCortarDejaAbiertaLaNuevaPartida() {
        var cortado = false
        anfitrion.alCortarse = { cortado = true }
        val viejas = escuchas() - ajenas
        anfitrion.invitar(contexto)
        // The old link's listeners end; the inviter's neither reports a cut nor closes the new server.
        viejas.forEach { it.join(5_000) }
        assertEquals(EstadoEnlace.ESPERANDO, anfitrion.estado)
        assertFalse(cortado)
        ShadowBluetoothDevice.reset()
        conectar { invitado.unirse(contexto, aparato) }
        esperar { anfitrion.conectado && invitado.conectado }
    }

    @Test
    fun cortarMientrasSeUneNoLoDejaConectado() {
        ShadowBluetoothDevice.reset()
        val otro = Enlace()
        // Every device hands out this socket until reset(): its connect() waits until unblocked.
        val enchufe = aparato.createRfcommSocketToServiceRecord(UUID.randomUUID())
        shadowOf(enchufe).blockConnect()
        otro.unirse(contexto, aparato)
        val uniendo = { Thread.getAllStackTraces().keys.filter { it.name == "enlace-unirse" } }
        esperar { uniendo().any { it.state == Thread.State.WAITING } }
        otro.cortar()
        shadowOf(enchufe).unblockConnect()
        uniendo().forEach { it.join(5_000) }
        assertEquals(EstadoEnlace.APAGADO, otro.estado)
    }

    @Test
    fun unaPartidaNuevaNoSaludaConElOtroDeAntes() {
        anfitrion.mandar(hola("Ana", "batalla-naval", op.aJson()))
        esperar { invitado.nombreDelOtro == "Ana" }
        anfitrion.cortar()
        esperar { invitado.estado == EstadoEnlace.APAGADO }
        invitado.invitar(contexto)
        var saludado = false
        invitado.alSaludar = { saludado = true }
        assertFalse(saludado)
        assertNull(invitado.nombreDelOtro)
    }
}
