package com.dorvoto.juegos.chinas

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Pinza para acercar el tablero y arrastre para moverlo mientras está ampliado.
internal class GestosZoomTablero(
    private val alCambiarZoom: (Float) -> Unit,
    private val zoom: Float,
    private val topeX: Float,
    private val topeY: Float,
    private val moverX: MutableState<Float>,
    private val moverY: MutableState<Float>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Each event builds on the zoom reached so far, starting from the one given.
        var actual = zoom
        // Pinch and drag may arrive in the same event, since panZoomLock is off, so each one is
        // applied on its own.
        detectTransformGestures(panZoomLock = false) { _, panChange, zoomChange, _ ->
            actual = (actual * zoomChange).coerceIn(ZOOM_MINIMO, ZOOM_MAXIMO)
            alCambiarZoom(actual)
            // A drag moves the board only while it is enlarged.
            if (actual > 1f) {
                moverX.value = (moverX.value + panChange.x).coerceIn(-topeX, topeX)
                moverY.value = (moverY.value + panChange.y).coerceIn(-topeY, topeY)
            }
        }
    }
}
