package com.dorvoto.juegos.diseno

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView

/**
 * Mantiene la pantalla encendida mientras `activo` sea verdadero.
 * `onDispose` devuelve el celular a su comportamiento normal al salir.
 */
@Composable
fun PantallaDespierta(activo: Boolean = true) {
    val vista = LocalView.current
    DisposableEffect(vista, activo) {
        vista.keepScreenOn = activo
        // Also runs before the effect restarts when vista or activo changes.
        onDispose { vista.keepScreenOn = false }
    }
}

/**
 * Avisa con una vibración corta cuando `cuantas` aumenta respecto del último
 * valor visto, siempre que `activo` sea verdadero.
 */
@Composable
fun AvisarQueJugoElOtro(cuantas: Int, activo: Boolean = true) {
    val contexto = LocalContext.current
    var anterior by remember { mutableStateOf(cuantas) }
    // Keyed only on cuantas, so a change to activo alone never vibrates. The first composition
    // starts with anterior equal to cuantas, so it stays silent.
    LaunchedEffect(cuantas) {
        if (cuantas != anterior) {
            if (activo && cuantas > anterior) {
                vibrar(contexto)
            }
            // Updated on every change, including decreases and while inactive. For example, 3→2
            // stays silent, then 2→3 vibrates, and a rise while inactive is never replayed.
            anterior = cuantas
        }
    }
}

/**
 * Vibración con VibratorManager desde API 31 y con el servicio legado en
 * versiones anteriores. Cualquier error se ignora.
 */
fun vibrar(contexto: Context, milisegundos: Long = 120L) {
    runCatching {
        val vibrador = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (contexto.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)
                ?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            contexto.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
        if (vibrador != null && vibrador.hasVibrator()) {
            // A non-positive duration makes createOneShot throw, and runCatching absorbs it.
            vibrador.vibrate(VibrationEffect.createOneShot(milisegundos, VibrationEffect.DEFAULT_AMPLITUDE))
        }
    }
}
