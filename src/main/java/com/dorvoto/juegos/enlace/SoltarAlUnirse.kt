package com.dorvoto.juegos.enlace

import androidx.compose.runtime.DisposableEffectResult

/** Al soltar la pantalla corta la búsqueda y el enlace, salvo que ya haya quedado de pie. */
class SoltarAlUnirse(
    private val buscador: Buscador,
    private val enlace: Enlace,
) : DisposableEffectResult {
    override fun dispose() {
        // The search is stopped always, connected or not.
        buscador.parar()
        // A live connection is kept for the next screen; only a pending attempt is cut.
        if (!enlace.conectado) enlace.cortar()
    }
}
