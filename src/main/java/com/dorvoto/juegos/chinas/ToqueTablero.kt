package com.dorvoto.juegos.chinas

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

// Centro en pantalla del hueco h, como sitio(i) en TableroEstrella; la y crece hacia abajo.
internal fun sitioDelHueco(
    puntos: List<Pair<Float, Float>>, sobraX: Float, minX: Float, margen: Float,
    escala: Float, sobraY: Float, maxY: Float, h: Int,
): Offset {
    val (x, y) = puntos[h]
    return Offset(sobraX + (x - minX + margen) * escala, sobraY + (maxY - y + margen) * escala)
}

// Un toque elige el hueco más cercano, si cae lo bastante cerca.
internal class ToqueTablero(
    private val estrella: Estrella,
    private val escala: Float,
    private val alTocar: (Int) -> Unit,
    private val puntos: List<Pair<Float, Float>>,
    private val sobraX: Float,
    private val minX: Float,
    private val margen: Float,
    private val sobraY: Float,
    private val maxY: Float,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onTap = { toque ->
                // Elige el hueco más cercano y exige que esté bien cerca: al vacío no pasa nada.
                var mejor = -1
                var mejorDist = Float.MAX_VALUE
                for (h in 0 until estrella.huecos.size) {
                    // Squared distances are compared throughout, so no square root is needed to
                    // find the nearest hole.
                    val s = sitioDelHueco(puntos, sobraX, minX, margen, escala, sobraY, maxY, h)
                    val dx = s.x - toque.x
                    val dy = s.y - toque.y
                    val dist = dx * dx + dy * dy
                    if (dist < mejorDist) {
                        mejorDist = dist
                        mejor = h
                    }
                }
                if (mejor >= 0 && mejorDist < (escala * 1.1f) * (escala * 1.1f)) alTocar(mejor)
            },
        )
    }
}
