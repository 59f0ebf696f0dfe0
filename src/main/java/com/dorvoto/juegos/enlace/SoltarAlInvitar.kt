package com.dorvoto.juegos.enlace

import androidx.compose.runtime.DisposableEffectResult

/** Al irse de la pantalla baja el enlace si sigue parado (si ya se conectó, sigue vivo). */
class SoltarAlInvitar(private val enlace: Enlace) : DisposableEffectResult {
    override fun dispose() {
        // Once connected, the link outlives this screen so the game screen can use it.
        if (!enlace.conectado) enlace.cortar()
    }
}
