package com.dorvoto.juegos.racimo

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Tocar la mesa: pasa el punto tocado a unidades del terreno y avisa con [alMover].
 */
internal fun Modifier.terrenoRacimoTap(
    anchoPx: Float,
    altoPx: Float,
    escala: Float,
    alMover: (Int, Int) -> Unit,
): Modifier =
    pointerInput(anchoPx, altoPx, escala) {
        // The keys restart the detector when the size or scale changes, so the conversion never
        // uses stale dimensions. Only completed taps are reported.
        detectTapGestures { offset ->
            val (wx, wy) = aUnidades(anchoPx, escala, altoPx, offset)
            alMover(wx, wy)
        }
    }
