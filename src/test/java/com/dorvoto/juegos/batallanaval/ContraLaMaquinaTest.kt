/*
 * Goes through the whole app from the name prompt: it opens Batalla Naval, lets the app place the
 * fleet, and fires at cells in reading order until one of the end texts appears. Each shot taps
 * where a column letter label and a row number label cross, then presses Disparar. After leaving,
 * it opens the saved game from the summary, checks its shot count, and clears the history. The
 * helpers match text by substring and wait up to five seconds.
 */
package com.dorvoto.juegos.batallanaval

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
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

/** Desde MainActivity: una partida entera contra la máquina, su huella en "Mis partidas" y el borrado. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ContraLaMaquinaTest {
    @get:Rule
    val regla = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    /**
     * Substring matching lets a short text find longer lines such as the end messages.
     */
    private fun hay(texto: String) = regla.onAllNodesWithText(texto, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun esperar(texto: String) = regla.waitUntil(5_000) { hay(texto) }
    private fun pulsar(texto: String) { esperar(texto); regla.onNodeWithText(texto, substring = true).performClick() }

    /** El centro de la primera regla con ese texto: la del tablero del rival. */
    private fun centro(texto: String) = regla.onAllNodesWithText(texto, useUnmergedTree = true)[0].fetchSemanticsNode()
        .let { it.positionInRoot + Offset(it.size.width / 2f, it.size.height / 2f) }

    @Test
    fun unaPartidaEnteraQuedaEnMisPartidasHastaBorrarlas() {
        esperar("¿Cómo te llamas?")
        regla.onNode(hasSetTextAction()).performTextInput("Ana")
        pulsar("Empezar")
        pulsar("Batalla Naval")
        pulsar("Jugar")
        pulsar("Colocar por mí")
        pulsar("Listo")
        var i = 0
        while (true) {
            // "Toca una casilla" means the game goes on, while either end text means a fleet has
            // been sunk.
            regla.waitUntil(5_000) { hay("Toca una casilla") || hay("toda su flota.") || hay("toda la flota.") }
            if (!hay("Toca una casilla")) break
            // Cell i uses column 'A' + i mod LADO and row i / LADO + 1. For example, i = LADO + 2
            // gives column C, row 2. The x comes from the letter label and the y from the number
            // label.
            val casilla = Offset(centro("${'A' + i % LADO}").x, centro("${i / LADO + 1}").y)
            regla.onRoot().performTouchInput { click(casilla) }
            pulsar("Disparar")
            i++
        }
        regla.onNodeWithContentDescription("Volver").performClick()
        // The filter picks the clickable "Salir" inside a dialog, since the same text can appear
        // outside it.
        regla.onNode(hasText("Salir") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        // Waits for a summary line containing " de 1", which follows once this game has been
        // recorded.
        esperar(" de 1")
        pulsar("Has ganado")
        // The stored entry must count i shots, one for each Disparar press.
        esperar("Contra el oficial · $i disparos")
        pulsar("Borrar el historial")
        pulsar("Borrar todo")
        esperar("Todavía no has terminado ninguna partida")
    }
}
