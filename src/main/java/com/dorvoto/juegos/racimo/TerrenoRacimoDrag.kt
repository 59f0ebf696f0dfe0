package com.dorvoto.juegos.racimo

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Arrastrar sobre la mesa: en cada movimiento pasa la posición a unidades del terreno y avisa
 * con [alMover].
 */
internal fun Modifier.terrenoRacimoDrag(
    anchoPx: Float,
    altoPx: Float,
    escala: Float,
    alMover: (Int, Int) -> Unit,
): Modifier =
    pointerInput(anchoPx, altoPx, escala) {
        // It reports the absolute position on every drag change, not the delta. The keys restart
        // the detector whenever the size or scale changes.
        detectDragGestures { cambio, _ ->
            val (wx, wy) = aUnidades(anchoPx, escala, altoPx, cambio.position)
            alMover(wx, wy)
        }
    }
