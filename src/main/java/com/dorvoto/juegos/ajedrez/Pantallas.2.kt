package com.dorvoto.juegos.ajedrez

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import com.dorvoto.juegos.diseno.ColoresExtra
import com.dorvoto.juegos.diseno.E
import com.dorvoto.juegos.diseno.Aviso
import com.dorvoto.juegos.diseno.BotonSuave
import com.dorvoto.juegos.diseno.Pantalla
import com.dorvoto.juegos.diseno.Seccion
import com.dorvoto.juegos.diseno.Tarjeta
import com.dorvoto.juegos.diseno.Tono
import com.dorvoto.juegos.diseno.localExtra
import com.dorvoto.juegos.enlace.hayBluetooth

/** Comienzo de partida. */
@Composable
fun PantallaInicioAjedrez(
    alVolver: () -> Unit,
    alJugarAqui: (Reloj) -> Unit,
    alInvitar: (Reloj) -> Unit,
    alUnirse: () -> Unit,
    alVerReglas: () -> Unit,
) {
    val extra: ColoresExtra = localExtra.current
    var modo by remember { mutableStateOf(ModoReloj.LIBRE) }
    var segundos by remember { mutableStateOf(60) }
    var segundosJugador by remember { mutableStateOf(600) }
    // Each mode keeps its own remembered seconds, so switching modes and back restores the last
    // value chosen for that mode. LIBRE is built without seconds, so its value never reaches the
    // buttons.
    val reloj = when (modo) {
        ModoReloj.LIBRE -> Reloj(ModoReloj.LIBRE)
        ModoReloj.POR_JUGADA -> Reloj(modo, segundos)
        ModoReloj.POR_JUGADOR -> Reloj(modo, segundosJugador)
    }
    // Sin reloj siempre se puede empezar; con reloj, solo si el tiempo vale.
    val listo = !reloj.hayReloj || Reloj.tiempoVale(reloj.segundos)
    Pantalla("Ajedrez", alVolver) {
        Seccion("El reloj")
        Tarjeta {
            Text("¿Con qué tiempo se juega?", style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(E.sm))
            Row(horizontalArrangement = Arrangement.spacedBy(E.pq)) {
                Chip("Sin tiempo", seleccionado = modo == ModoReloj.LIBRE) { modo = ModoReloj.LIBRE }
                Chip("Por jugada", seleccionado = modo == ModoReloj.POR_JUGADA) { modo = ModoReloj.POR_JUGADA }
                Chip("Por jugador", seleccionado = modo == ModoReloj.POR_JUGADOR) { modo = ModoReloj.POR_JUGADOR }
            }
            if (modo == ModoReloj.POR_JUGADA) {
                Spacer(Modifier.height(E.md))
                Text(
                    "Tiempo por jugada: ${fmtMin(segundos * 1000L)}",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Slider(
                    value = segundos.toFloat(),
                    onValueChange = { segundos = it.toInt() },
                    valueRange = Reloj.JUGADA_MIN.toFloat()..Reloj.JUGADA_MAX.toFloat(),
                )
            }
            if (modo == ModoReloj.POR_JUGADOR) {
                Spacer(Modifier.height(E.md))
                Text(
                    "Cada una de las dos tiene este tiempo en todo el juego. Se gastan las dos a la vez.",
                    style = MaterialTheme.typography.bodyMedium, color = extra.tenue,
                )
                Spacer(Modifier.height(E.sm))
                PasoDeTiempo(
                    valorMinutos = segundosJugador / 60,
                    bajar = {
                        if (Reloj.tiempoVale(segundosJugador - 60)) segundosJugador -= 60
                    },
                    subir = {
                        if (Reloj.tiempoVale(segundosJugador + 60)) segundosJugador += 60
                    },
                )
            }
            if (modo != ModoReloj.LIBRE) {
                Spacer(Modifier.height(E.xs))
                Text(
                    "Quien se acaba el tiempo, pierde. Las taquillas no se pueden comer, así que los "
                        + "tiempos pueden ser más cortos que en otros sitios.",
                    style = MaterialTheme.typography.bodyMedium, color = extra.tenue,
                )
            }
        }
        Seccion("En este teléfono")
        Tarjeta {
            Text(
                "Cada uno al suyo. Os podéis sentar uno a cada lado de la mesa.",
                style = MaterialTheme.typography.bodyMedium, color = extra.tenue,
            )
            Spacer(Modifier.height(E.sm))
            // `alJugarAqui` receives the `Reloj` built on this recomposition, so it reflects the
            // mode and time selected when the button is tapped.
            BotonSuave("Jugar aquí", Modifier.fillMaxWidth(), listo) { alJugarAqui(reloj) }
        }

        Seccion("Con otro teléfono, por Bluetooth")
        // Without Bluetooth, the invite and join buttons are not shown at all, and only the notice
        // appears.
        if (!hayBluetooth()) {
            Aviso("Este teléfono no tiene Bluetooth. Podéis jugar los dos en este mismo.", Tono.NORMAL)
        } else {
            Tarjeta {
                Text(
                    "Se conecta con el que tengáis al lado, sin internet. El segundo se une.",
                    style = MaterialTheme.typography.bodyMedium, color = extra.tenue,
                )
                Spacer(Modifier.height(E.sm))
                BotonSuave("Invitar", Modifier.fillMaxWidth(), listo) { alInvitar(reloj) }
                Spacer(Modifier.height(E.sm))
                // This button has no `listo` gate, unlike "Invitar".
                BotonSuave("Unirse", Modifier.fillMaxWidth()) { alUnirse() }
            }
            Spacer(Modifier.height(E.sm))
            Text(
                "Las blancas son de quien se une, y empiezan. El reloj lo pone quien invita.",
                style = MaterialTheme.typography.bodyMedium, color = extra.tenue,
            )
        }

        Spacer(Modifier.height(E.lg))
        BotonSuave("Cómo se juega", alClic = { alVerReglas() }, modifier = Modifier.fillMaxWidth())
    }
}
