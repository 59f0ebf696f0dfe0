/*
 * Runs the Racimo play screen for a same-phone game under Robolectric at 411×891 dp. It taps the
 * centre of the board, confirms with "Poner aquí", then checks that the turn passes to player 2,
 * that 11 stones stay in hand and that the game state holds one placed stone.
 */
package com.dorvoto.juegos.racimo

import com.dorvoto.juegos.ActividadVacia
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.dorvoto.juegos.diseno.E
import com.dorvoto.juegos.diseno.TemaJuegos
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PantallaJugarRacimoTest {
    /**
     * Order 0 makes this rule wrap the compose rule, which is order 1.
     */
    @get:Rule(order = 0)
    val registro = ActividadVacia()

    @get:Rule(order = 1)
    val regla = createComposeRule()

    @Test fun abrePoneUnaPiedraConUnToqueYPasaElTurno() {
        val partida = PartidaRacimo(ModoRacimo.MISMO_TELEFONO)
        regla.setContent { TemaJuegos { PantallaJugarRacimo(partida, alSalir = {}) } }
        // El terreno queda justo encima del botón: ancho de la pantalla sin bordes, alto ancho / 1.25.
        val boton = regla.onNodeWithText("Toca el terreno para colocar").fetchSemanticsNode().boundsInRoot
        val ancho = regla.onRoot().fetchSemanticsNode().size.width.toFloat()
        val centro = with(regla.density) {
            // Half the board height is (width − 2·border) / 1.25 / 2, which is the /2.5. Measured
            // up from the button top minus the E.md gap, this lands on the board's vertical
            // centre.
            Offset(ancho / 2, boton.top - E.md.toPx() - (ancho - 2 * E.bordePantalla.toPx()) / 2.5f)
        }
        regla.onRoot().performTouchInput { click(centro) }
        regla.onNodeWithText("Poner aquí").performClick()
        regla.onNodeWithText("Turno de Jugador 2").assertExists()
        regla.onNodeWithText("11 en la mano").assertExists()
        // Checks the game model itself, not only the text shown on screen.
        assertEquals(1, partida.estado.puestas.size)
    }
}
