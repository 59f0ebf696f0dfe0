package com.dorvoto.juegos.ajedrez

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dorvoto.juegos.diseno.localExtra

// Shows one player's label and remaining clock time; the time turns to the error colour at 10 or less.
@Composable
private fun Reloj(partida: PartidaAjedrez, color: Int) {
    val extra = localExtra.current
    val colores = MaterialTheme.colorScheme
    // A finished game marks neither side as on turn, so neither clock keeps the primary colour.
    val turno = partida.tablero.turno == color && !partida.terminada
    val quedan = partida.crono.quedan(color)
    Column {
        // Colour 0 is labelled white; any other value is labelled black.
        Text(if (color == 0) "Blancas" else "Negras", color = extra.tenue,
            style = MaterialTheme.typography.labelMedium)
        // The low-time check comes first, so 10 or less shows the error colour even when it is not
        // this side's turn.
        Text(
            partida.crono.texto(color),
            color = if (quedan <= 10) colores.error else if (turno) colores.primary else extra.tenue,
            style = MaterialTheme.typography.headlineMedium,
        )
    }
}
