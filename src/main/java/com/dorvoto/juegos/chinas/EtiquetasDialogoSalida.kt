/*
 * Holds two fixed-text composable lambdas, "Salir" and "Seguir", that render inside a RowScope,
 * such as button content.
 */
package com.dorvoto.juegos.chinas

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object EtiquetasDialogoSalida {
    internal val salir: @Composable RowScope.() -> Unit = { Text("Salir") }

    internal val seguir: @Composable RowScope.() -> Unit = { Text("Seguir") }
}
