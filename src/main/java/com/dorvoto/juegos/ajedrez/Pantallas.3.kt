package com.dorvoto.juegos.ajedrez

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.dorvoto.juegos.diseno.Aviso
import com.dorvoto.juegos.diseno.BotonGrande
import com.dorvoto.juegos.diseno.ColoresExtra
import com.dorvoto.juegos.diseno.E
import com.dorvoto.juegos.diseno.Eleccion
import com.dorvoto.juegos.diseno.Tono

/** Tarjeta del reloj: modo, su explicación y, si hay límite, el tiempo a elegir. */
@Composable
private fun ContenidoReloj(
    reloj: Reloj, extra: ColoresExtra, tiempoValido: Boolean, modo: MutableState<ModoReloj>,
    tiempoJugada: MutableState<Int>, tiempoJugador: MutableState<Int>,
) {
    Column {
        Eleccion(ModoReloj.entries.toList(), modo.value, { it.etiqueta }, { modo.value = it })
        Spacer(Modifier.height(E.sm))
        Text(reloj.explicacion(), color = extra.tenue, style = MaterialTheme.typography.bodyMedium)
        // The time picker only appears when the mode has a limit, so the LIBRE mode never shows
        // the picker or the range warning.
        if (modo.value != ModoReloj.LIBRE) {
            Spacer(Modifier.height(E.md))
            ElegirTiempo(
                modo.value,
                if (modo.value == ModoReloj.POR_JUGADA) Reloj.PARA_JUGADA else Reloj.PARA_JUGADOR,
                { reloj.enPalabras(it) },
                { segundos ->
                    // El tiempo elegido va a la jugada o al jugador según el modo activo
                    if (modo.value == ModoReloj.POR_JUGADA) {
                        // Each mode keeps its own value, so switching modes does not overwrite the
                        // time chosen for the other one.
                        tiempoJugada.value = segundos
                    } else {
                        tiempoJugador.value = segundos
                    }
                },
            )
            if (!tiempoValido) {
                Spacer(Modifier.height(E.sm))
                // The bounds 5 and 10800 seconds are only put into words here; the range check
                // itself is whatever sets tiempoValido, so this text has to be kept in step with
                // it by hand.
                Aviso("Pon un tiempo entre ${reloj.enPalabras(5)} y ${reloj.enPalabras(10800)}.", Tono.MAL)
            }
        }
    }
}

/** Tarjeta para jugar dos personas en el mismo teléfono. */
@Composable
private fun ContenidoJugarAqui(extra: ColoresExtra, tiempoValido: Boolean, onJugar: (Reloj) -> Unit, reloj: Reloj) {
    Column {
        Text(
            "Dos personas, una enfrente de la otra, con el teléfono en medio. El tablero se queda quieto: cada uno lo ve desde su lado, como uno de verdad.",
            color = extra.tenue, style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(E.md))
        // The button stays disabled while the chosen time is invalid, so onJugar never receives a
        // Reloj with an out-of-range time from this card.
        BotonGrande("Jugar aquí", enabled = tiempoValido, onClick = { onJugar(reloj) })
    }
}
