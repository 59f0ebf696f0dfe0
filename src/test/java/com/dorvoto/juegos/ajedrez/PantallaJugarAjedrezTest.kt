/*
 * Shows PantallaJugarAjedrez in an empty activity over a game set from FEN. It checks that two
 * taps on squares, found by content description, make a move, and that a promotion opens the piece
 * choice instead of moving the pawn. ActividadVacia runs first (order 0) so the compose rule's
 * activity can be launched.
 */
package com.dorvoto.juegos.ajedrez

import com.dorvoto.juegos.ActividadVacia
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PantallaJugarAjedrezTest {
    @get:Rule(order = 0)
    val registro = ActividadVacia()

    @get:Rule(order = 1)
    val regla = createComposeRule()

    private fun tocar(vararg casillas: String) = casillas.forEach { regla.onNodeWithContentDescription(it).performClick() }

    @Test
    fun dosToquesJueganYLaCoronaAbreLaEleccion() {
        val partida = PartidaAjedrez(ModoAjedrez.MISMO_TELEFONO)
        // Black king on a8, white king on a1 and white pawns on d2 and e7, with white to move.
        partida.tablero.ponerFen("k7/4P3/8/8/8/8/3P4/K7 w - - 0 1")
        regla.setContent { PantallaJugarAjedrez(partida, alSalir = {}) }
        regla.onNodeWithText("Juegan las blancas").assertExists()
        tocar("d2", "d4")
        assertEquals(PEON, partida.tablero.casillas[casillaDeNombre("d4")])
        regla.onNodeWithText("Juegan las negras").assertExists()
        // a8 to b8 is Black's king move, after which e7 to e8 is White's promotion. While the
        // choice is open, the pawn must still stand on e7.
        tocar("a8", "b8", "e7", "e8")
        regla.onNodeWithText("¿Qué pieza eliges?").assertExists()
        assertEquals(PEON, partida.tablero.casillas[casillaDeNombre("e7")])
    }
}
