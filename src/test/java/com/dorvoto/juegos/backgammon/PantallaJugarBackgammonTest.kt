/*
 * Plays one turn of PartidaBackgammon on its screen with a seeded Random(1). It finds the board's
 * corner from the "Blancas" label and the pip line, and builds a Geometria of the same size. It
 * then taps each possible step's source and destination point, for up to four steps, and confirms.
 * The turn must end with one logged move, Black to play, and the move's text on screen.
 */
package com.dorvoto.juegos.backgammon

import com.dorvoto.juegos.ActividadVacia
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.dorvoto.juegos.diseno.E
import com.dorvoto.juegos.diseno.TemaJuegos
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PantallaJugarBackgammonTest {
    @get:Rule(order = 0)
    val registro = ActividadVacia()

    @get:Rule(order = 1)
    val regla = createComposeRule()

    @Test
    fun tiraMueveTocandoElTableroYConfirma() {
        val partida = PartidaBackgammon(ModoBg.MISMO_TELEFONO, azar = Random(1))
        regla.setContent { TemaJuegos { PantallaJugarBackgammon(partida, alSalir = {}) } }
        regla.onNodeWithText("Tirar los dados").performClick()

        // El tablero va bajo el cartel, tan ancho como él: el cartel deja E.md de margen.
        val blancas = regla.onNodeWithText("Blancas").fetchSemanticsNode()
        // At the start both sides show 167 pips, so the text matches twice. Index 0 is taken as
        // the line above the board.
        val pips = regla.onAllNodesWithText("167 pips · 0 fuera")[0].fetchSemanticsNode()
        val ancho = regla.onRoot().fetchSemanticsNode().size.width
        // Left is the label's x minus the E.md margin. Top is the bottom of the pip line plus E.md
        // and E.sm.
        val (izquierda, arriba) = with(regla.density) {
            (blancas.positionInRoot.x - E.md.toPx()) to
                (pips.positionInRoot.y + pips.size.height + (E.md + E.sm).toPx())
        }
        // The width is the screen width minus both margins, and the height follows a 1.28 ratio.
        // For example, a 1000 px wide board is 781.25 px tall.
        val g = Geometria(ancho - 2 * izquierda, (ancho - 2 * izquierda) / 1.28f)
        fun tocar(punto: Int) {
            // The point is mapped to a row and column, and sitioDeFicha gives the spot of checker
            // 0 there. Adding the board's corner turns it into a root coordinate for the click.
            val (fila, c) = g.casillaDe(punto, false)!!
            val sitio = g.sitioDeFicha(fila, c, 0)
            regla.onRoot().performTouchInput { click(Offset(izquierda + sitio.x, arriba + sitio.y)) }
            regla.waitForIdle()
        }
        // A double can allow four steps. Once no step is possible, the remaining rounds do
        // nothing.
        repeat(4) {
            val paso = partida.pasosPosibles().firstOrNull() ?: return@repeat
            tocar(paso.desde)
            tocar(paso.hasta)
        }
        regla.onNodeWithText("Confirmar la jugada").performClick()

        assertEquals(1, partida.registro.size)
        assertEquals(NEGRAS, partida.turno)
        regla.onNodeWithText(partida.registro[0].texto).assertExists()
    }
}
