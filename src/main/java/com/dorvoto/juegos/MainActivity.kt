package com.dorvoto.juegos

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(guardado: Bundle?) {
        super.onCreate(guardado)
        enableEdgeToEdge()
        setContent { JuegosComandoApp() }
    }

    /**
     * This runs each time the activity returns to the foreground, not only when it is first
     * created.
     */
    override fun onResume() {
        super.onResume()
        Actualizador.alAbrir(this)
    }
}
