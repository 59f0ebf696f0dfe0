/*
 * Runs MainActivity from its first screen through the name prompt. A single letter is refused with
 * a hint and a disabled button. Typing "na " then completes the name, and the greeting must show
 * "Ana", so the trailing space is dropped. The name must also be stored in Guardado and still be
 * there after the activity is recreated.
 */
package com.dorvoto.juegos

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PrimerArranqueTest {
    @get:Rule
    val regla = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    /**
     * Waits up to ten seconds until at least one node shows the text.
     */
    private fun esperarTexto(texto: String) =
        regla.waitUntil(10_000) { regla.onAllNodesWithText(texto).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun elNombreSePideSeGuardaYQueda() {
        esperarTexto("¿Cómo te llamas?")
        regla.onNode(hasSetTextAction()).performTextInput("A")
        regla.onNodeWithText("Escribe al menos dos letras.").assertExists()
        regla.onNodeWithText("Empezar").assertIsNotEnabled()

        // The input is appended to "A", giving "Ana ". The expected greeting and stored name lack
        // the final space.
        regla.onNode(hasSetTextAction()).performTextInput("na ")
        regla.onNodeWithText("Empezar").performClick()
        esperarTexto("Hola, Ana")
        regla.onNodeWithText("Batalla Naval").assertExists()
        regla.onNodeWithText("Muros").assertExists()
        // Saving can lag behind the screen, so this polls instead of asserting once.
        regla.waitUntil(10_000) { Guardado(regla.activity).nombre() == "Ana" }

        // Recreating rebuilds the activity. The greeting coming back without the prompt shows the
        // name is read from storage.
        regla.activityRule.scenario.recreate()
        esperarTexto("Hola, Ana")
        assertEquals("Ana", Guardado(regla.activity).nombre())
    }
}
