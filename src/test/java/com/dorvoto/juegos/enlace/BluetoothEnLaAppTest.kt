package com.dorvoto.juegos.enlace

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.dorvoto.juegos.MainActivity
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Desde MainActivity, con el otro teléfono hecho de un [Enlace] suelto. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [SombraAdaptador::class])
class BluetoothEnLaAppTest {
    @get:Rule
    val regla = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())
    private val otro = Enlace()
    private val ajenas = escuchas()

    private fun hay(texto: String) = regla.onAllNodesWithText(texto).fetchSemanticsNodes().isNotEmpty()
    /** Espera dejando que la pantalla se ponga al día entre vistazo y vistazo. */
    private fun esperarA(que: () -> Boolean) = regla.waitUntil(10_000) { regla.waitForIdle(); que() }
    private fun pulsar(texto: String) { regla.waitUntil(5_000) { hay(texto) }; regla.onNodeWithText(texto).performClick() }

    @Before
    fun entrar() {
        encenderBluetooth()
        regla.waitUntil(20_000) { hay("¿Cómo te llamas?") }
        regla.onNode(hasSetTextAction()).performTextInput("Ana")
        pulsar("Empezar")
    }

    /** El otro corta y App lo oye mientras la pantalla sigue viva, no al cerrarse la actividad. */
    @After
    fun cortar() {
        val nuestras = escuchas() - ajenas
        otro.cortar()
        nuestras.forEach { it.join(5_000) }
        regla.waitForIdle()
    }

    @Test
    fun quienInvitaSigueConectadoAlColocarLaFlota() {
        pulsar("Batalla Naval")
        pulsar("Invitar")
        pulsar("Abrir la partida")
        // The system's "make visible" dialog answers yes; then the phone opens its game.
        val actividad = shadowOf(regla.activity)
        actividad.receiveResult(actividad.nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        val suyo = conectar { otro.unirse(regla.activity, aparato) }
        esperarA { hay("Coloca tu flota") && otro.nombreDelOtro != null }
        assertEquals("Ana", otro.nombreDelOtro)
        assertTrue(suyo.isConnected && otro.conectado)
    }

    @Test
    fun quienSeUneAMurosJuegaConElTamanoDeQuienInvita() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(aparato))
        pulsar("Muros")
        pulsar("Unirme a una partida")
        otro.invitar(regla.activity)
        conectar(::esperarA) { pulsar(aparato.address) }
        // The inviter's greeting comes after the joiner's, as it may from another phone.
        esperarA { otro.nombreDelOtro == "Ana" }
        otro.mandar(hola("Berta", "muros", JSONObject().put("tamano", "CORTO")))
        // Both players start with the short board's 3 walls.
        regla.waitUntil(5_000) { regla.onAllNodesWithText("3 muros").fetchSemanticsNodes().size == 2 }
    }
}
