package com.dorvoto.juegos.ajedrez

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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dorvoto.juegos.diseno.E
import com.dorvoto.juegos.diseno.LocalExtra
import com.dorvoto.juegos.diseno.R

// Toque en una casilla: juega, pide elegir entre varias jugadas o cambia la selección.
private fun onCasillaClick(
    tablero: Tablero,
    partida: PartidaAjedrez,
    selected: MutableState<Int?>,
    setOpciones: (List<Jugada>) -> Unit,
    sq: Int,
) {
    // Candidate moves are the selected piece's moves that land on the tapped square; with nothing
    // selected this is null, so the tap falls through to selection.
    val opciones = selected.value?.let { s -> tablero.destinosDe(s).filter { it.hasta == sq } }
    if (opciones != null && opciones.isNotEmpty()) {
        // More than one move to the same square is left to the caller's chooser; selection stays
        // set until a choice is made.
        if (opciones.size > 1) {
            setOpciones(opciones) // hay que elegir entre varias jugadas
        } else {
            partida.jugar(opciones[0])
            // After playing, selection is cleared so the next tap starts fresh.
            selected.value = null
        }
    } else if (tablero.casillas[sq] != 0 && colorDe(tablero.casillas[sq]) == tablero.turno) {
        // Tocar la pieza ya seleccionada la deselecciona.
        selected.value = if (selected.value == sq) null else sq
    } else {
        // Tapping an empty square or an opponent piece that is not a legal target drops the
        // selection.
        selected.value = null
    }
}

// Cierra la confirmación, se rinde si la partida sigue en juego y sale.
private fun abandonar(
    partida: PartidaAjedrez,
    onSalir: () -> Unit,
    confirmando: MutableState<Boolean>,
) {
    // The dialog closes first so it is already dismissed whatever happens after.
    confirmando.value = false
    // Resigning is skipped on a finished game, so leaving after the end does not change the
    // result.
    if (!partida.terminada) {
        partida.rendirse()
    }
    onSalir()
}

/** Cartel con el estado de la partida. */
@Composable
private fun Cartel(partida: PartidaAjedrez) {
    val extra = LocalExtra.current
    val colores = MaterialTheme.colorScheme
    val forma = RoundedCornerShape(R.medio)

    // Order matters: a finished game wins over check, and check over whose turn it is.
    val color = when {
        partida.terminada -> extra.bien
        partida.tablero.enJaque() -> colores.error
        partida.puedoJugar() -> colores.primary
        else -> colores.outline
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(color.copy(alpha = 0.13f), forma)
            .border(1.dp, color.copy(alpha = 0.4f), forma)
            .padding(E.md),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(verticalArrangement = Arrangement.Top) {
            // A blank notice shows a dash so the card keeps its height.
            Text(partida.aviso.ifBlank { "\u2014" }, color = color, style = MaterialTheme.typography.titleMedium)
            if (partida.loQueHizoElOtro.isNotBlank() && !partida.terminada) {
                Text(partida.loQueHizoElOtro, color = extra.tenue, style = MaterialTheme.typography.bodyMedium)
            }
            // Los relojes, solo si la partida tiene reloj.
            if (partida.reloj.hayReloj) {
                Spacer(Modifier.height(E.sm))
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // The two clocks are called with 0 and 8.
                    Reloj(partida, 0)
                    Reloj(partida, 8)
                }
            }
        }
    }
}
