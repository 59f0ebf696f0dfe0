/*
 * Drives the Chinese-checkers play screen under Robolectric at a fixed 411×891 dp size. It taps
 * board holes by recomputing where each hole is drawn, starting from the zoom buttons' bounds.
 * centro repeats the layout math for zoom 1, so it only holds before any zoom change; zoom reads
 * the current factor back from its on-screen label. One test plays a move by taps and checks the
 * shared PartidaChinas; the other checks that a pinch builds on a button zoom.
 */
package com.dorvoto.juegos.chinas

import com.dorvoto.juegos.ActividadVacia
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import com.dorvoto.juegos.diseno.E
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import kotlin.math.sqrt

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PantallaJugarChinasTest {
    /**
     * Order 0 makes this rule the outer one, so it is in place before the compose rule starts.
     */
    @get:Rule(order = 0)
    val registro = ActividadVacia()

    @get:Rule(order = 1)
    val regla = createComposeRule()

    /**
     * The screen and the assertions share this one game object, so moves made by taps can be
     * checked here.
     */
    private val partida = PartidaChinas(ModoChinas.MISMO_TELEFONO)

    // Centro en pantalla del hueco (x, y) a zoom 1: el tablero ocupa el ancho de la fila del zoom
    // y termina E.sm por encima de ella.
    private fun centro(x: Int, y: Int): Offset {
        val menos = regla.onNodeWithText("−").fetchSemanticsNode().boundsInRoot
        val mas = regla.onNodeWithText("+").fetchSemanticsNode().boundsInRoot
        // Converts axial hole coordinates to unit-spaced plane points, using x + y/2 across and
        // y·√3/2 down; (1, -4) becomes (-1, -3.46).
        val puntos = partida.estado.estrella.huecos.map { (it.x + it.y / 2f) to (it.y * sqrt(3f) / 2f) }
        val minX = puntos.minOf { it.first }; val maxY = puntos.maxOf { it.second }
        // Each size is the span of the points plus one unit. lado is pixels per unit once that
        // width fills the zoom row; for example, a span of 16 gives 17 units, and 850 px then
        // gives lado 50.
        val anchoRel = puntos.maxOf { it.first } - minX + 1f
        val altoRel = maxY - puntos.minOf { it.second } + 1f
        val ancho = mas.right - menos.left
        val abajo = menos.top - with(regla.density) { E.sm.toPx() }
        val lado = ancho / anchoRel
        // The return value adds the result of sitioDelHueco to the board's top-left corner:
        // menos.left across, and abajo minus the board height down.
        val s = sitioDelHueco(puntos, 0f, minX, 0.5f, lado, 0f, maxY, partida.estado.estrella.numeroDe(Hueco(x, y)))
        return Offset(menos.left + s.x, abajo - altoRel * lado + s.y)
    }

    /**
     * Takes the first text of the node containing ×, drops its first character and turns a comma
     * into a decimal point, so ×1,5 reads as 1.5.
     */
    private fun zoom() = regla.onNode(hasText("×", substring = true)).fetchSemanticsNode()
        .config[SemanticsProperties.Text][0].text.drop(1).replace(',', '.').toFloat()

    @Test
    fun unaJugadaConToquesYConfirmar() {
        regla.setContent { PantallaJugarChinas(partida, alSalir = {}) }
        regla.onNodeWithText("Toca una de tus fichas").assertExists()
        // Player 0's piece at (-1, 5) is selected first, then the empty hole (-1, 4); nothing
        // moves until Mover is pressed.
        regla.onRoot().performTouchInput { click(centro(-1, 5)) }
        regla.onNodeWithText("Toca a dónde llevarla").assertExists()
        regla.onRoot().performTouchInput { click(centro(-1, 4)) }
        regla.onNodeWithText("Mover").performClick()
        val e = partida.estado
        assertEquals(0, e.de[e.estrella.numeroDe(Hueco(-1, 4))])
        assertEquals(-1, e.de[e.estrella.numeroDe(Hueco(-1, 5))])
        regla.onNodeWithText("Turno del jugador 2").assertExists()
    }

    @Test
    fun zoomConElBotonYConUnaPinzaQueCrece() {
        regla.setContent { PantallaJugarChinas(partida, alSalir = {}) }
        val c = centro(0, 0)
        // d is a fifth of the horizontal distance from the centre hole to the right edge of +, so
        // even at 2d apart the fingers stay inside that edge.
        val d = Offset((regla.onNodeWithText("+").fetchSemanticsNode().boundsInRoot.right - c.x) / 5f, 0f)
        regla.onNodeWithText("+").performClick()
        assertEquals(1.5f, zoom(), 0.01f)
        // Los dedos se separan al doble: el zoom crece desde 1.5, no vuelve a partir de 1.
        regla.onRoot().performTouchInput { pinch(c - d, c - d * 2f, c + d, c + d * 2f, 500) }
        // The message shows the actual factor if the assertion fails.
        assertTrue("zoom ${zoom()}", zoom() > 2f)
    }
}
