/*
 * Hosts PantallaJugar in an empty activity against the GRUMETE machine, with fixed seeds for the
 * rival and for the fleet. The Guardado instance reads the application's storage. The fuera state
 * removes the screen once alSalir is called, so leaving can be observed. One test fires at cells
 * 0, 1, 2 and onward until the game ends, then checks the turn rule for repeat-on-hit and the
 * saved result. The other test fires once, leaves, and checks the abandonment record.
 */
package com.dorvoto.juegos.batallanaval

import com.dorvoto.juegos.ActividadVacia
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dorvoto.juegos.Guardado
import com.dorvoto.juegos.diseno.TemaJuegos
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import kotlin.random.Random

/** Una partida contra la máquina en su pantalla, hasta el final o hasta rendirse. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PartidaTest {
    @get:Rule(order = 0)
    val registro = ActividadVacia()

    @get:Rule(order = 1)
    val regla = createComposeRule()
    /**
     * Both tests expect exactly one saved game, so each test relies on starting with empty
     * storage.
     */
    private val guardado by lazy { Guardado(RuntimeEnvironment.getApplication()) }
    private val fuera = mutableStateOf(false)

    private fun jugar(op: Opciones): Partida {
        // Fixed seeds make the machine's shots and the player's fleet the same on every run.
        val partida = Partida(Modo.MAQUINA, op, Nivel.GRUMETE, azar = Random(3))
        // A null placement fails the test at once through the double bang.
        partida.miFlotaEsta(colocarAlAzar(op, Random(5))!!)
        regla.setContent { TemaJuegos { if (!fuera.value) PantallaJugar(partida, guardado, alSalir = { fuera.value = true }) } }
        return partida
    }

    /** Espera dejando correr la pantalla y el reloj (la máquina piensa 750 ms). */
    private fun esperar(hecho: () -> Boolean) =
        regla.waitUntil(5_000) { regla.mainClock.advanceTimeBy(250); regla.waitForIdle(); hecho() }

    @Test
    fun conSiAciertasRepitesLaPartidaLlegaAlFinalYSeGuarda() {
        val partida = jugar(Opciones(repetirAlAcertar = true))
        var casilla = 0
        while (partida.fase != Fase.FIN) {
            // Waits until it is the player's turn and the rival is not thinking, or until the game
            // has ended.
            esperar { partida.fase == Fase.FIN || (partida.miTurno && !partida.rivalPensando) }
            // The phase is checked again on the idle thread, because the game may have ended
            // between the wait and the shot.
            regla.runOnIdle { if (partida.fase == Fase.JUGANDO) partida.disparar(casilla++) }
        }
        // Tras un acierto tira el mismo otra vez; tras un agua, el otro.
        val parte = partida.parte.toList()
        // In each pair, the shooter must change exactly when the first shot ended in "Agua". For
        // example, a hit by me followed by my own shot passes, while my miss followed by my own
        // shot fails. The shot text is the failure message.
        parte.zipWithNext().forEach { (a, b) -> assertEquals(a.texto, a.texto.endsWith("Agua"), a.mia != b.mia) }
        // Both sides must have repeated a turn at least once, so the repeat rule applies to the
        // machine as well as to the player.
        assertTrue(parte.zipWithNext().any { (a, b) -> !a.mia && !b.mia })
        assertTrue(parte.zipWithNext().any { (a, b) -> a.mia && b.mia })

        esperar { guardado.partidas("batalla-naval").isNotEmpty() }
        val guardada = guardado.partidas("batalla-naval").single()
        val gane = partida.desenlace == Desenlace.GANE
        assertEquals(if (gane) "gane" else "perdi", guardada.resultado)
        // Only the player's own shots are counted in misDisparos.
        assertEquals(parte.count { it.mia }, guardada.misDisparos)
        val resumen = guardado.resumen("batalla-naval")
        // One game played, and either one win or one loss.
        assertEquals(listOf(1, if (gane) 1 else 0, if (gane) 0 else 1), listOf(resumen.jugadas, resumen.ganadas, resumen.perdidas))
    }

    @Test
    fun laPartidaDejadaSeGuardaAntesDeSalir() {
        val partida = jugar(Opciones())
        // A single shot followed by the machine's single reply is why the record shows 1 and 1.
        regla.runOnIdle { partida.disparar(0) }
        esperar { partida.miTurno && !partida.rivalPensando }
        regla.onNodeWithContentDescription("Volver").performClick()
        regla.onNodeWithText("¿Dejar la partida?").assertExists()
        regla.onNodeWithText("Salir").performClick()
        regla.runOnIdle { assertTrue(fuera.value) }
        val guardada = guardado.partidas("batalla-naval").single()
        assertEquals(listOf("abandono", "1", "1"), listOf(guardada.resultado, "${guardada.misDisparos}", "${guardada.susDisparos}"))
        val resumen = guardado.resumen("batalla-naval")
        // An abandonment counts as played but neither won nor lost.
        assertEquals(listOf(1, 0, 0), listOf(resumen.jugadas, resumen.ganadas, resumen.perdidas))
    }
}
