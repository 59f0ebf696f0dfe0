/*
 * Holds two composable lambdas with a RowScope receiver, the shape a Material3 button's content
 * slot takes, each drawing one fixed label.
 */
package com.dorvoto.juegos.backgammon

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Textos de los botones "Salir" y "Seguir". */
internal object EtiquetasDialogoSalida {
internal val salir: @Composable RowScope.() -> Unit = {
    Text("Salir")
}
internal val seguir: @Composable RowScope.() -> Unit = {
    Text("Seguir")
}
}
