package com.dorvoto.juegos.backgammon

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Textos de los botones "Salir" y "Seguir". */
internal object `ComposableSingletons$PantallasKt` {
/**
 * Both lambdas only draw fixed button text, so they can be shared values instead of being rebuilt
 * on each recomposition.
 */
internal val `lambda$22699171`: @Composable RowScope.() -> Unit = {
    Text("Salir")
}
internal val `lambda$592970977`: @Composable RowScope.() -> Unit = {
    Text("Seguir")
}
}
