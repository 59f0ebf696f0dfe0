package com.dorvoto.juegos.muros

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Textos fijos de los botones de salir de la partida. */
object EtiquetasDialogoSalida {
    /**
     * Label for the button that keeps the game going instead of leaving.
     */
    internal val seguir: @Composable RowScope.() -> Unit = {
        Text("Seguir")
    }

    /**
     * Label for the button that confirms leaving the game.
     */
    internal val salir: @Composable RowScope.() -> Unit = {
        Text("Salir")
    }
}
