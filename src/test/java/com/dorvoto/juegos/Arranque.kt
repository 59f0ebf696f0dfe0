/*
 * Starts MainActivity on a StandardTestDispatcher and advances the Compose main clock two seconds
 * so delayed first content can appear. It then walks the unmerged semantics tree printing every
 * text, and finally draws the window's decor view into an ARGB bitmap saved as PNG. NATIVE
 * graphics mode is what makes the Canvas produce real pixels under Robolectric.
 */
package com.dorvoto.juegos

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * El arranque de la app: abre MainActivity bajo Robolectric, imprime los textos de la pantalla y
 * la dibuja en target/pantalla.png. No comprueba nada; `mvn -q test -Dtest=Arranque` lo corre.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class Arranque {
    @get:Rule
    val regla = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    @Test
    fun arrancar() {
        regla.mainClock.advanceTimeBy(2_000)
        regla.waitForIdle()
        // Depth first: a node's own Text values come before its children's, so the printed order
        // follows the tree.
        fun textos(n: SemanticsNode): List<String> =
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::textos)
        textos(regla.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach(::println)
        val vista = regla.activity.window.decorView
        val imagen = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
        // Views must be drawn on the UI thread, so the draw call is posted there.
        regla.runOnUiThread { vista.draw(Canvas(imagen)) }
        // The path is relative to the working directory, and the target folder must already exist
        // because outputStream() does not create parent folders.
        File("target/pantalla.png").outputStream().use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
