package com.dorvoto.juegos

import androidx.compose.runtime.DisposableEffectResult

import com.dorvoto.juegos.enlace.Enlace

/** Quien se va cierra su enlace. */
class CortarEnlace(private val enlace: Enlace) : DisposableEffectResult {
    /**
     * Closing the link happens when the effect leaves composition.
     */
    override fun dispose() = enlace.cortar()
}
