/*
 * Shows one game's saved match history: a summary card with counts, then one row per match, plus a
 * button that clears it all. The summary and list are read together on the IO dispatcher by a
 * LaunchedEffect keyed on recargar. The cargando flag switches the screen to a loading message.
 * Confirming the delete dialog sets cargando to true, runs borrarPartidas on IO and then
 * increments recargar. That re-runs the effect, which reads both values again and clears cargando.
 */
package com.dorvoto.juegos

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.dorvoto.juegos.diseno.Aviso
import com.dorvoto.juegos.diseno.BotonSuave
import com.dorvoto.juegos.diseno.ColoresExtra
import com.dorvoto.juegos.diseno.E
import com.dorvoto.juegos.diseno.LocalExtra
import com.dorvoto.juegos.diseno.Pantalla
import com.dorvoto.juegos.diseno.R
import com.dorvoto.juegos.diseno.Seccion
import com.dorvoto.juegos.diseno.Tarjeta
import com.dorvoto.juegos.diseno.Tono

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Mis partidas: el historial que se guarda en este teléfono.
 */
@Composable
fun PantallaPartidas(guardado: Guardado, juego: String, nombreDelJuego: String, alVolver: () -> Unit) {
    // Starts as an empty Resumen only until the first load finishes; nothing reads it while
    // cargando is true.
    var resumen by remember { mutableStateOf(Resumen()) }
    var lista by remember { mutableStateOf<List<PartidaGuardada>>(emptyList()) }
    var cargando by remember { mutableStateOf(true) }
    // Para recargar tras borrar.
    var recargar by remember { mutableStateOf(0) }
    // Only controls whether the confirmation dialog is drawn; every button and a dismiss reset it
    // to false.
    var pedirBorrado by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val extra: ColoresExtra = LocalExtra.current

    // El historial se lee fuera del hilo principal.
    LaunchedEffect(recargar) {
        // Both reads happen in one IO block and come back as a Pair, so the summary and the list
        // always come from the same pass.
        val datos = withContext(Dispatchers.IO) { guardado.resumen(juego) to guardado.partidas(juego) }
        resumen = datos.first
        lista = datos.second
        // Cleared only after both values are assigned, so the screen never shows a new summary
        // next to an old list.
        cargando = false
    }

    Pantalla(titulo = "Mis partidas", alVolver = alVolver, subtitulo = nombreDelJuego) {
        if (cargando) {
            // Mientras carga, un aviso simple.
            Text("Un momento…", color = extra.tenue, style = MaterialTheme.typography.bodyLarge)
            // Leaves only the Pantalla content lambda; the dialog below is still evaluated on the
            // same pass.
            return@Pantalla
        }

        // The empty state is chosen from the summary count, not from the list size.
        if (resumen.jugadas == 0) {
            Aviso(
                texto = "Todavía no has terminado ninguna partida. Cuando juegues, aparecerán " +
                    "aquí — guardadas en este teléfono.",
                tono = Tono.NORMAL,
            )
            return@Pantalla
        }

        // Las cuentas, grandes y de un vistazo.
        Tarjeta {
            Column {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Cuenta(titulo = "Jugadas", valor = "${resumen.jugadas}")
                    Cuenta(titulo = "Ganadas", valor = "${resumen.ganadas}", color = extra.bien)
                    Cuenta(
                        titulo = "Perdidas",
                        valor = "${resumen.perdidas}",
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                // The best-game line appears only when the summary has a value; with null it is
                // left out along with its spacer.
                if (resumen.mejor != null) {
                    Spacer(Modifier.height(E.md))
                    Text(
                        text = "Tu mejor partida la ganaste en ${resumen.mejor} disparos.",
                        color = extra.tenue,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }

        Seccion("Una por una")
        // Rows are drawn in the order that partidas returned them, one spacer after each, the last
        // included.
        lista.forEach { partida ->
            FilaPartida(partida)
            Spacer(Modifier.height(E.sm))
        }

        Spacer(Modifier.height(E.lg))
        BotonSuave(
            texto = "Borrar el historial",
            modifier = Modifier.fillMaxWidth(),
            alPulsar = { pedirBorrado = true },
        )
        Spacer(Modifier.height(E.sm))
        Text(
            text = "Todo esto vive solo en este teléfono. Si borras la app, se borra con ella: " +
                "no hay copia en ningún servidor.",
            color = extra.tenue,
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    // Placed outside Pantalla so the dialog overlays the whole screen, not the scrolling content.
    if (pedirBorrado) {
        AlertDialog(
            onDismissRequest = { pedirBorrado = false },
            confirmButton = {
                TextButton(onClick = {
                    pedirBorrado = false
                    // Se borra fuera del hilo principal y después se recarga.
                    cargando = true
                    scope.launch {
                        // The coroutine belongs to rememberCoroutineScope, so it is cancelled if
                        // this screen leaves the composition.
                        withContext(Dispatchers.IO) { guardado.borrarPartidas(juego) }
                        // Changing the key restarts the LaunchedEffect, which reloads and sets
                        // cargando back to false.
                        recargar++
                    }
                }) { Text("Borrar todo") }
            },
            dismissButton = {
                TextButton(onClick = { pedirBorrado = false }) { Text("Cancelar") }
            },
            title = { Text("¿Borrar el historial?") },
            text = {
                Text(
                    "Se borran las ${resumen.jugadas} partidas guardadas. " +
                        "No se pueden recuperar: no hay copia en ningún sitio.",
                )
            },
        )
    }
}

/**
 * Shows a small dimmed label over a large value; with no color given, the value uses onSurface.
 */
@Composable
private fun Cuenta(titulo: String, valor: String, color: Color? = null) {
    val extra = LocalExtra.current
    Column {
        Text(titulo, color = extra.tenue, style = MaterialTheme.typography.labelMedium)
        Text(valor, color = color ?: MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.headlineMedium)
    }
}

/**
 * Draws one match as a bordered box: the result and time on top, the details below. Any resultado
 * other than "gane" or "perdi" is shown as "La dejaste" in the outline color.
 */
@Composable
private fun FilaPartida(partida: PartidaGuardada) {
    val extra = LocalExtra.current
    val colores = MaterialTheme.colorScheme
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(colores.surfaceContainer, RoundedCornerShape(R.chico))
            .border(1.dp, colores.outlineVariant, RoundedCornerShape(R.chico))
            .padding(E.md),
    ) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = when (partida.resultado) {
                        "gane" -> "Ganaste"
                        "perdi" -> "Perdiste"
                        else -> "La dejaste"
                    },
                    style = MaterialTheme.typography.titleMedium,
                    color = when (partida.resultado) {
                        "gane" -> extra.bien
                        "perdi" -> colores.error
                        else -> colores.outline
                    },
                    modifier = Modifier.weight(1f),
                )
                // The time text takes only the width it needs, because the result text on its left
                // has weight 1 and fills the rest of the row.
                Text(cuando(partida.cuando), color = extra.tenue, style = MaterialTheme.typography.labelMedium)
            }
            Spacer(Modifier.height(E.xs))
            // Builds a single line of details joined with " · ", and adds each optional part only
            // when its condition holds.
            val detalle = buildString {
                // Por Bluetooth el rival se muestra tal cual; frente a la máquina, en minúsculas.
                if (partida.porBluetooth) append("Contra ${partida.rival}")
                else append("Contra el ${partida.rival.lowercase()}")
                append(" · ${partida.misDisparos} disparos")
                // Accuracy is left out when there are zero shots, so a match with no shots never
                // shows a percentage.
                if (partida.misDisparos > 0) append(" · ${partida.punteria} % de puntería")
                // This is integer division, so a duracion of 150 shows "2 min"; anything under 60
                // adds nothing.
                if (partida.duracion >= 60) append(" · ${partida.duracion / 60} min")
            }
            Text(detalle, color = extra.tenue, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** El momento en palabras suaves: «hoy 18:05», «ayer 20:41», o la fecha. */
private fun cuando(ms: Long): String {
    // Turns the timestamp into "hoy" or "ayer" plus the time when it falls on today or yesterday
    // in local time, and into a short date otherwise.
    val ahora = System.currentTimeMillis()
    // Los días se cuentan en la hora local, no en UTC.
    val zona = TimeZone.getDefault()
    // Adds the local offset to the epoch milliseconds, then divides by the milliseconds in a day
    // to get a local day number. getOffset takes the instant, so daylight saving time at that
    // moment is included.
    val diaDeHoy = (ahora + zona.getOffset(ahora)) / 86_400_000L
    // Example: an event at 23:50 local time the day before, with now at 00:10, gives day numbers
    // one apart and so "ayer 23:50".
    val diaDeEvento = (ms + zona.getOffset(ms)) / 86_400_000L
    // Computed even for older dates, where the other branch formats the full date and this value
    // goes unused.
    val hora = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ms))
    // A timestamp later than today gives a negative difference and falls to the full-date branch.
    return when (diaDeHoy - diaDeEvento) {
        0L -> "hoy $hora"
        1L -> "ayer $hora"
        else -> SimpleDateFormat("d MMM HH:mm", Locale.getDefault()).format(Date(ms))
    }
}
