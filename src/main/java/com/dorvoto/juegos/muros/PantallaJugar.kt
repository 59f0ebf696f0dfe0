/*
 * Draws the Muros play screen and turns taps into moves for a PartidaMuros, which holds the game
 * state, whose turn it is and the move log. Local UI state holds the touch mode, the chosen cell,
 * the tapped wall crossing and its orientation. These build a candidate Jugada, which is checked
 * against estado before the big button sends it through partida.jugar. Each change of
 * partida.version clears the selection and recomputes the cached destinations and wall check. A
 * back press always opens a confirmation dialog, and confirming it surrenders a game that has not
 * ended.
 */
package com.dorvoto.juegos.muros

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dorvoto.juegos.diseno.Aviso
import com.dorvoto.juegos.diseno.BotonGrande
import com.dorvoto.juegos.diseno.BotonSuave
import com.dorvoto.juegos.diseno.E
import com.dorvoto.juegos.diseno.Eleccion
import com.dorvoto.juegos.diseno.LocalExtra
import com.dorvoto.juegos.diseno.Pantalla
import com.dorvoto.juegos.diseno.R
import com.dorvoto.juegos.diseno.Tarjeta
import com.dorvoto.juegos.diseno.Tono
import com.dorvoto.juegos.diseno.Coordenada

/**
 * La mesa. Sirve igual para jugar con un amigo en el mismo teléfono o por
 * Bluetooth: lo único que cambia es quién manda la jugada (ver `PartidaMuros`).
 */
@Composable
fun PantallaJugarMuros(partida: PartidaMuros, alSalir: () -> Unit, alRevancha: (() -> Unit)? = null) {
    val extra = LocalExtra.current
    val colores = MaterialTheme.colorScheme

    // The selection state is local to this screen and survives recompositions; modoToque decides
    // whether a board tap picks a destination cell or a wall crossing.
    var modoToque by remember { mutableStateOf(ModoToque.MOVER) }
    var casilla by remember { mutableStateOf<Int?>(null) }
    // Holds the column and row of the tapped crossing. It is combined with sentido to form the
    // candidate wall, so rotating keeps the same crossing.
    var muroPos by remember { mutableStateOf<Pair<Int, Int>?>(null) }
    var sentido by remember { mutableStateOf(Sentido.HORIZONTAL) }
    // Set by the back action of Pantalla; it shows the leave-game dialog at the bottom.
    var dialogoSalir by remember { mutableStateOf(false) }
    // Toggles the remaining-steps hint inside the Cartel.
    var verPasos by remember { mutableStateOf(false) }

    val estado = partida.estado
    val quienJuega = partida.quienJuega()
    // puedoJugar gates every tap callback and the main button, so when it is false nothing on the
    // board can be selected.
    val puedoJugar = partida.puedoJugar()
    // Only the second Bluetooth player (yoSoy == 1) gets girado = true; in same-phone play it
    // stays false for both sides.
    val girado = partida.modo == ModoMuros.BLUETOOTH && partida.yoSoy == 1

    // Las casillas legales se recalculan solo cuando cambia la versión del motor o si se puede jugar.
    val destinos = remember(partida.version, puedoJugar) {
        // When this device may not play, the list is empty, so the cell callback rejects every tap
        // because n in destinos is false.
        if (puedoJugar) estado.movimientosLegales(quienJuega) else emptyList()
    }

    // El muro que se está por poner (mirror de lo que se tocó).
    val muroSugerido = muroPos?.let { (c, f) -> Muro(c, f, sentido) }
    // The key includes muroSugerido, so rotating the wall or tapping another crossing reruns
    // sePuedePoner. The result is null while no crossing has been tapped.
    val estorboDelSugerido = remember(partida.version, muroSugerido, quienJuega) {
        muroSugerido?.let { estado.sePuedePoner(it, quienJuega) }
    }
    // A null check counts as not valid, which keeps the wall button disabled until a crossing is
    // chosen.
    val muroValido = estorboDelSugerido == Estorbo.VALE

    // Cambió la versión (la jugó alguien): se limpia la selección.
    remember(partida.version) {
        // This block runs only when version changes. The 0 is just a value for remember to hold;
        // its work is resetting casilla and muroPos.
        casilla = null
        muroPos = null
        0
    }

    val subtitulo = when (partida.modo) {
        ModoMuros.MISMO_TELEFONO -> "Dos jugadores en este teléfono"
        // Falls back to a fixed text when there is no enlace or no name for the other player.
        ModoMuros.BLUETOOTH -> partida.enlace?.nombreDelOtro ?: "Por Bluetooth"
    }

    // Pantalla gets desplazable = false, while the Column below scrolls by itself through
    // verticalScroll.
    Pantalla(titulo = "Muros", alVolver = { dialogoSalir = true }, subtitulo = subtitulo, desplazable = false) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        ) {
            // ─── El cartel del turno, en grande ───
            Cartel(partida, verCaminos = verPasos)

            Spacer(Modifier.height(E.md))

            // The ghost wall is passed only in MURO mode, and both tap callbacks are null when
            // this device cannot play. A cell tap is kept only if it is a legal destination; a
            // crossing tap is stored as is and judged later by sePuedePoner.
            TableroMuros(
                estado,
                girado = girado,
                modo = modoToque,
                destinos = destinos,
                apuntada = casilla,
                muroFantasma = muroSugerido.takeIf { modoToque == ModoToque.MURO },
                fantasmaVale = muroValido,
                ultima = partida.ultimaJugada,
                alTocarCasilla = if (puedoJugar) { { n: Int -> if (n in destinos) casilla = n } } else null,
                alTocarCruz = if (puedoJugar) { { c: Int, f: Int -> muroPos = c to f } } else null,
            )

            Spacer(Modifier.height(E.md))

            // The mode selector, action button and wall controls are hidden once the game ends.
            // Choosing a mode clears casilla and muroPos but keeps sentido, and the MURO label
            // shows the walls left for quienJuega.
            if (!partida.terminada) {
                // ─── Qué se va a hacer ───
                Eleccion(
                    opciones = listOf(ModoToque.MOVER, ModoToque.MURO),
                    elegida = modoToque,
                    etiqueta = { if (it == ModoToque.MOVER) "Mover" else "Muro · ${estado.murosQuedan[quienJuega]}" },
                    alElegir = { modoToque = it; casilla = null; muroPos = null },
                )

                Spacer(Modifier.height(E.md))

                // El destino elegido se muestra antes de apretar.
                val aQueDestino = when (modoToque) {
                    // Cell numbers are named using the board side estado.lado. In MURO mode the
                    // name comes from the candidate wall even when that wall is not valid.
                    ModoToque.MOVER -> casilla?.let { nombreCasilla(it, estado.lado) }
                    ModoToque.MURO -> muroSugerido?.nombre()
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier.heightIn(min = E.toqueMinimo).padding(end = E.md),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            aQueDestino ?: "—",
                            style = Coordenada,
                            color = if (aQueDestino != null) colores.primary else extra.tenue,
                        )
                    }
                    // Branches are checked in order, so "No es tu turno" wins over everything. For
                    // example, in MURO mode with a crossing tapped but a check other than VALE,
                    // the text is "Ahí no se puede" and listo is false.
                    val textoBoton = when {
                        !puedoJugar -> "No es tu turno"
                        modoToque == ModoToque.MOVER && casilla == null -> "Toca a dónde ir"
                        modoToque == ModoToque.MURO && muroPos == null -> "Toca dónde poner el muro"
                        modoToque == ModoToque.MURO && !muroValido -> "Ahí no se puede"
                        modoToque == ModoToque.MOVER -> "Mover"
                        else -> "Poner muro"
                    }
                    // listo mirrors the text: the button turns active only for a chosen cell, or
                    // for a tapped crossing whose wall is VALE.
                    val listo = puedoJugar && when (modoToque) {
                        ModoToque.MOVER -> casilla != null
                        ModoToque.MURO -> muroSugerido != null && muroValido
                    }
                    // The selection is cleared only when partida.jugar returns true; if the move
                    // is refused, the cell or crossing stays selected.
                    BotonGrande(
                        texto = textoBoton,
                        modifier = Modifier.weight(1f),
                        activo = listo,
                        alPulsar = {
                            val jugada = when (modoToque) {
                                ModoToque.MOVER -> casilla?.let { Jugada.Mover(it) }
                                ModoToque.MURO -> muroSugerido?.let { Jugada.Poner(it) }
                            }
                            if (jugada != null && partida.jugar(jugada)) {
                                casilla = null
                                muroPos = null
                            }
                        },
                    )
                }

                // The rotate button flips between HORIZONTAL and VERTICAL, and its arrow shows the
                // orientation it will switch to.
                if (modoToque == ModoToque.MURO) {
                    Spacer(Modifier.height(E.sm))
                    BotonSuave(
                        texto = if (sentido == Sentido.HORIZONTAL) "Girar el muro ↕" else "Girar el muro ↔",
                        modifier = Modifier.fillMaxWidth(),
                        alPulsar = {
                            sentido = if (sentido == Sentido.HORIZONTAL) Sentido.VERTICAL else Sentido.HORIZONTAL
                        },
                    )
                    // El motivo en criollo, si el muro sugerido no se puede.
                    if (estorboDelSugerido != null && estorboDelSugerido != Estorbo.VALE) {
                        // Shown only for a tapped crossing whose check failed; explicacion()
                        // supplies the reason text.
                        Spacer(Modifier.height(E.sm))
                        Aviso(estorboDelSugerido.explicacion(), tono = Tono.MAL)
                    }
                }
            }

            // ─── BAJAS ───
            if (partida.cableCaido) {
                // The two connection warnings are independent, so a lost link and a mismatch can
                // both show, whether or not the game has ended.
                Spacer(Modifier.height(E.md))
                Aviso("Se perdió la conexión con el otro teléfono. La partida queda como está: nadie gana por esto.", tono = Tono.MAL)
            }
            if (partida.descuadre) {
                Spacer(Modifier.height(E.md))
                Aviso("Los dos teléfonos dejaron de coincidir. Mejor empezar otra.", tono = Tono.MAL)
            }

            if (partida.terminada) {
                Spacer(Modifier.height(E.lg))
                // The rematch button appears only when the caller passes alRevancha; Salir is
                // always offered after the end.
                if (alRevancha != null) {
                    BotonGrande("Otra", alPulsar = { alRevancha() })
                    Spacer(Modifier.height(E.sm))
                }
                BotonSuave("Salir", Modifier.fillMaxWidth(), alPulsar = { alSalir() })
            }

            // The hint toggle stays available in every state, including after the game ends.
            Spacer(Modifier.height(E.lg))
            // ─── Asistencia: los pasos que faltan, a pedido ───
            BotonSuave(
                if (verPasos) "Ocultar los pasos que faltan" else "Ver los pasos que faltan",
                Modifier.fillMaxWidth(),
                alPulsar = { verPasos = !verPasos },
            )
            Spacer(Modifier.height(E.xs))
            Text(
                "Es una ayuda fuerte: te dice a cuántos pasos está cada uno de su meta. Para aprender va bien; " +
                    "para jugar en serio, mejor apagada.",
                style = MaterialTheme.typography.bodyMedium,
                color = extra.tenue,
            )

            Spacer(Modifier.height(E.lg))
            Text("Jugadas", style = MaterialTheme.typography.labelMedium, color = extra.tenue)
            Spacer(Modifier.height(E.xs))
            Tarjeta {
                Column {
                    if (partida.registro.isEmpty()) {
                        Text("Todavía no ha jugado nadie.", style = MaterialTheme.typography.bodyMedium, color = extra.tenue)
                    }
                    // Newest entries come first, at most 25. For example, with 30 entries only the
                    // 25 most recent are listed.
                    partida.registro.reversed().take(25).forEach { apunte ->
                        Row(verticalAlignment = Alignment.Top, modifier = Modifier.padding(vertical = 2.dp)) {
                            // Player 0 uses the primary color and any other index uses extra.bien,
                            // matching the Cartel columns.
                            Text(
                                nombreDe(partida, apunte.jugador),
                                style = MaterialTheme.typography.labelMedium,
                                color = if (apunte.jugador == 0) colores.primary else extra.bien,
                                modifier = Modifier.padding(end = E.sm),
                            )
                            Text(apunte.texto, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }
            Spacer(Modifier.height(E.xxl))
        }
    }

    if (dialogoSalir) {
        // Dismissing only hides the dialog. Confirming an unfinished game calls rendirse before
        // alSalir; a finished game leaves without it.
        AlertDialog(
            onDismissRequest = { dialogoSalir = false },
            title = { Text(if (partida.terminada) "Salir" else "¿Dejar la partida?") },
            text = { Text(if (partida.terminada) "Vuelves a la lista de juegos." else "La partida se da por perdida.") },
            confirmButton = {
                TextButton(onClick = {
                    dialogoSalir = false
                    if (!partida.terminada) partida.rendirse()
                    alSalir()
                }) { Text("Salir") }
            },
            dismissButton = {
                TextButton(onClick = { dialogoSalir = false }) { Text("Seguir jugando") }
            },
        )
    }
}

/** El nombre de un jugador según el modo. */
private fun nombreDe(partida: PartidaMuros, jugador: Int): String = when {
    // On a shared phone, indices 0 and 1 become J1 and J2. Over Bluetooth the label depends only
    // on whether the index equals yoSoy.
    partida.modo == ModoMuros.MISMO_TELEFONO -> "J${jugador + 1}"
    jugador == partida.yoSoy -> "Tú"
    else -> "Él"
}

/** El cartel del turno más las reservas, en grande y con un color según el turno. */
@Composable
private fun Cartel(partida: PartidaMuros, verCaminos: Boolean) {
    val extra = LocalExtra.current
    val colores = MaterialTheme.colorScheme
    val forma = RoundedCornerShape(R.medio)
    // The banner is highlighted only when this device may move and the game is still running.
    val yo = partida.puedoJugar() && !partida.terminada
    // A finished game takes precedence, so the banner uses extra.bien at the end even if
    // puedoJugar is still true.
    val color = when {
        partida.terminada -> extra.bien
        yo -> colores.primary
        else -> colores.outline
    }
    // The same state color is drawn at two strengths: a fill at 0.13 alpha and a border at 0.4
    // alpha.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(color.copy(alpha = 0.13f), forma)
            .border(1.dp, color.copy(alpha = 0.4f), forma)
            .padding(E.md),
    ) {
        Column {
            // A blank aviso shows a dash instead of an empty line.
            Text(partida.aviso.ifBlank { "—" }, style = MaterialTheme.typography.titleLarge, color = color)
            // The other side's last move is hidden once the game ends.
            if (partida.loQueHizoElOtro.isNotBlank() && !partida.terminada) {
                Text(partida.loQueHizoElOtro, style = MaterialTheme.typography.bodyMedium, color = extra.tenue)
            }
            Spacer(Modifier.height(E.sm))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // Draws one column per player index, 0 then 1, pushed to the two edges.
                for (q in 0..1) {
                    Column {
                        Text(nombreDe(partida, q), style = MaterialTheme.typography.labelMedium, color = if (q == 0) colores.primary else extra.bien)
                        Text("${partida.estado.murosQuedan[q]} muros", style = MaterialTheme.typography.titleMedium)
                        if (verCaminos) {
                            // A null step count shows as "sin camino"; otherwise, for example, 4
                            // becomes "4 pasos".
                            val pasos = partida.pasosQueFaltan(q)
                            Text(pasos?.let { "$it pasos" } ?: "sin camino", style = MaterialTheme.typography.bodyMedium, color = extra.tenue)
                        }
                    }
                }
            }
        }
    }
}
