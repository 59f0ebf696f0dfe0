package com.dorvoto.juegos.batallanaval

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Holds the button contents as single shared lambdas so each use passes the same instance.
 */
internal object EtiquetasDialogoSalida {
    // Contenido del botón para abandonar la partida.
    internal val salir: @Composable RowScope.() -> Unit = {
        Text("Salir")
    }

    // Contenido del botón para seguir jugando.
    internal val seguir: @Composable RowScope.() -> Unit = {
        Text("Seguir")
    }
}
