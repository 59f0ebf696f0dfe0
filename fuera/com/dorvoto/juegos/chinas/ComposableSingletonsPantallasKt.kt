package com.dorvoto.juegos.chinas

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object `ComposableSingletons$PantallasKt` {
    /**
     * Button labels shared by screens: "Salir" quits and "Seguir" continues.
     */
    internal val `lambda$49538071`: @Composable RowScope.() -> Unit = { Text("Salir") }

    internal val `lambda$_873629355`: @Composable RowScope.() -> Unit = { Text("Seguir") }
}
