package com.dorvoto.juegos.ajedrez

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.dorvoto.juegos.diseno.AvisarQueJugoElOtro
import com.dorvoto.juegos.diseno.E
import com.dorvoto.juegos.diseno.Pantalla
import com.dorvoto.juegos.diseno.PantallaDespierta
import com.dorvoto.juegos.diseno.localExtra
import kotlinx.coroutines.delay

@Composable
fun PantallaJugarAjedrez(partida: PartidaAjedrez, alSalir: () -> Unit, alRevancha: (() -> Unit)? = null) {
    val extra = localExtra.current
    val scheme = MaterialTheme.colorScheme

    var seleccionada by remember { mutableStateOf<Int?>(null) }
    var mostrarSalir by remember { mutableStateOf(false) }
    // La pantalla queda despierta mientras se juega.
    PantallaDespierta()
    AvisarQueJugoElOtro(
        partida.avisosDelOtro,
        partida.modo == ModoAjedrez.BLUETOOTH,
    )
    // Mientras el otro no confirma una jugada mía, vuelvo a decírsela cada ratito.
    LaunchedEffect(partida.hayQueRepetir) {
        while (partida.hayQueRepetir) {
            delay(2500)
            // The flag is checked again after the wait because it may have cleared during the 2500
            // ms. The effect restarts whenever hayQueRepetir changes, so the loop ends once it
            // turns false.
            if (partida.hayQueRepetir) partida.repetirLoQueFalta()
        }
    }
    // La ronda de opciones al coronar: null = diálogo cerrado; lista = piezas para elegir.
    var opciones by remember { mutableStateOf<List<Jugada>?>(null) }
    // Reading version here ties the remember keys below to each new position.
    val v = partida.version
    val tab = partida.tablero
    val puedoJugar = partida.puedoJugar()
    val esBluetooth = partida.modo == ModoAjedrez.BLUETOOTH
    // The board is only flipped in Bluetooth mode and only when my color is 8. On the same phone
    // it never flips.
    val mitadAbajo = esBluetooth && partida.miColor == 8
    // In Bluetooth this is my color. On the same phone it is always 0.
    val porCiento = if (esBluetooth) partida.miColor else 0
    // El color contrario.
    val viejo = porCiento xor 8
    // Recalculo solo cuando cambia la posición, la selección o si puedo jugar.
    val destinos = remember(v, seleccionada, puedoJugar) {
        val s = seleccionada
        // With no selection, or when it is not my turn, no destinations are shown.
        if (puedoJugar && s != null) tab.destinosDe(s) else emptyList()
    }
    // Cada posición nueva borra la pieza seleccionada.
    remember(v) {
        // remember(v) runs this block only when v changes, so each new position clears the
        // selection once instead of on every recomposition. The 0 is only a value for remember to
        // hold.
        seleccionada = null
        0
    }

    if (partida.reloj.hayReloj) LaunchedEffect(partida.terminada) {
        // This runs only when the game has a clock. It calls tic every 100 ms until the game ends,
        // and it restarts if terminada changes.
        while (!partida.terminada) { delay(100); partida.tic() }
    }

    val subtitulo = when (partida.modo) {
        ModoAjedrez.MISMO_TELEFONO -> "Dos jugadores en este teléfono"
        // El nombre del rival en Bluetooth.
        ModoAjedrez.BLUETOOTH -> partida.enlace?.nombreDelOtro ?: "Por Bluetooth"
    }
    // La flecha de volver abre el diálogo de salir.
    Pantalla("Ajedrez", alVolver = { mostrarSalir = true }, subtitulo, false) {
        // The selection and the promotion choices are passed down along with setters, so the board
        // can open this screen's dialog and change its state.
        contenidoJugar(partida, viejo, tab, mitadAbajo, destinos, puedoJugar, porCiento, alRevancha, alSalir, extra, seleccionada, { seleccionada = it }, opciones, { opciones = it }, scheme)
    }

    // Diálogo para elegir la pieza en la coronación.
    opciones?.let { lista ->
        AlertDialog(
            onDismissRequest = { opciones = null },
            confirmButton = {},
            title = { Text("¿Qué pieza eliges?") },
            text = {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(
                        "Casi siempre la dama. Pero el caballo da mates que la dama " +
                            "no da, y a veces la dama deja ahogado.",
                        color = extra.tenue, style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(E.md))
                    Row(horizontalArrangement = Arrangement.spacedBy(E.sm), verticalAlignment = Alignment.Top) {
                        // The choices are shown highest corona value first, whatever order the
                        // list arrives in.
                        lista.sortedByDescending { it.corona }.forEach { j ->
                            Box(
                                Modifier
                                    .size(56.dp)
                                    .background(scheme.surfaceContainerHigh, RoundedCornerShape(12.dp))
                                    .border(1.dp, scheme.outlineVariant, RoundedCornerShape(12.dp))
                                    .clickable {
                                        // The promotion is played first. Then the dialog is closed
                                        // and the selection cleared, so no stale choice stays on
                                        // screen.
                                        partida.jugar(j)
                                        opciones = null
                                        seleccionada = null
                                    },
                                contentAlignment = Alignment.Center,
                            ) {
                                Image(
                                    painter = painterResource(dibujoDe(j.corona or tab.turno)),
                                    contentDescription = null, modifier = Modifier.size(48.dp), contentScale = ContentScale.Fit,
                                )
                            }
                        }
                    }
                }
            },
            dismissButton = { TextButton(onClick = { opciones = null }) { Text("Cancelar") } },
        )
    }

    if (mostrarSalir) {
        AlertDialog(
            onDismissRequest = { mostrarSalir = false },
            title = { Text(if (partida.terminada) "Salir" else "¿Dejar la partida?") },
            text = {
                Text(
                    if (partida.terminada) "Vuelves a la lista de juegos."
                    else "La partida se da por perdida.",
                )
            },
            confirmButton = {
                TextButton(onClick = { revanchaConfirmada(partida, alSalir) { mostrarSalir = false } }) {
                    Text("Salir", color = Aliento)
                }
            },
            dismissButton = {
                TextButton(onClick = { mostrarSalir = false }) {
                    Text("Seguir jugando")
                }
            },
        )
    }
}
