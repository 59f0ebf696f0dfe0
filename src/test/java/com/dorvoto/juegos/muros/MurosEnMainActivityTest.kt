/*
 * Plays a two-player Muros game on one phone through MainActivity's real screens, from entering a
 * name to a win and a new game, with the same moves as the rules test. Squares are tapped by
 * reading the board's column-letter and row-number labels, so the test needs no layout math. Each
 * step waits for the text that the next screen or turn should show.
 */
package com.dorvoto.juegos.muros

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.dorvoto.juegos.MainActivity
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MurosEnMainActivityTest {
    @get:Rule
    val regla = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    /**
     * Polls for up to 10 s until at least one node has this exact text.
     */
    private fun esperar(texto: String) =
        regla.waitUntil(10_000) { regla.onAllNodesWithText(texto).fetchSemanticsNodes().isNotEmpty() }

    private fun pulsar(texto: String) {
        // When several nodes carry the text, the last one is clicked; then recomposition is
        // allowed to finish.
        regla.onAllNodesWithText(texto).onLast().performClick()
        regla.waitForIdle()
    }

    /** Toca la casilla: x de la letra de su columna, y del número de su fila (las reglas del tablero). */
    private fun tocar(casilla: String) {
        // Uses the first label matching the column letter and the first matching the row number;
        // "c2" looks up "c" and "2". The unmerged tree keeps each label as its own node.
        val letra = regla.onAllNodesWithText(casilla.take(1), useUnmergedTree = true).onFirst().fetchSemanticsNode()
        val numero = regla.onAllNodesWithText(casilla.drop(1), useUnmergedTree = true).onFirst().fetchSemanticsNode()
        val x = letra.positionInRoot.x + letra.size.width / 2f
        // The tap lands where the centre of the letter's column meets the centre of the number's
        // row.
        val y = numero.positionInRoot.y + numero.size.height / 2f
        regla.onRoot().performTouchInput { click(Offset(x, y)) }
        regla.waitForIdle()
    }

    private fun mover(casilla: String, luego: String) {
        tocar(casilla)
        pulsar("Mover")
        esperar(luego)
    }

    @Test
    fun dosJugadoresEnUnTelefonoHastaElFinalYOtra() {
        esperar("Empezar")
        regla.onNode(hasSetTextAction()).performTextInput("Ana")
        pulsar("Empezar")
        esperar("Muros")
        pulsar("Muros")
        esperar("Jugar aquí")
        // Picks the short board before starting.
        pulsar("Corto")
        pulsar("Jugar aquí")
        esperar("Turno del jugador 1")

        mover("c2", "Turno del jugador 2")
        // El segundo jugador elige casilla sin cambiar de Mover a Muro.
        mover("c4", "Turno del jugador 1")
        mover("c3", "Turno del jugador 2")
        mover("c2", "Turno del jugador 1")
        // Switches to wall mode; the label shows player 1 has 3 walls left.
        pulsar("Muro · 3")
        // Tapping a2 proposes the wall a1h, which appears as text before Poner muro confirms it.
        tocar("a2")
        esperar("a1h")
        pulsar("Poner muro")
        esperar("2 muros")
        // Mover is pressed once here to return to moving, and again inside mover to confirm the
        // step to c1.
        pulsar("Mover")
        mover("c1", "Gana el jugador 2")

        // Otra starts a new game, with an empty log and player 1 to move.
        pulsar("Otra")
        esperar("Todavía no ha jugado nadie.")
        regla.onNodeWithText("Turno del jugador 1").assertExists()
    }
}
