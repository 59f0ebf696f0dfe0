/*
 * Compose screens for a backgammon game: a start screen that picks a variant and how to play (same
 * phone or Bluetooth), a rules screen, and the play screen. The play screen reads everything from
 * a PartidaBackgammon and keeps only the UI state local: the current selection and whether the
 * exit dialog is open. A move takes two taps. The first picks an origin from the engine's possible
 * steps, the second a destination returned for that origin, and only then is the step handed to
 * the game with dar. The game's version acts as the key for the derived lists, and each change of
 * version clears the selection. While something still has to be resent to the other phone, a
 * coroutine retries it periodically.
 */
package com.dorvoto.juegos.backgammon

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dorvoto.juegos.diseno.AvisarQueJugoElOtro
import com.dorvoto.juegos.diseno.BotonGrande
import com.dorvoto.juegos.diseno.BotonSuave
import com.dorvoto.juegos.diseno.Aviso
import com.dorvoto.juegos.diseno.E
import com.dorvoto.juegos.diseno.Eleccion
import com.dorvoto.juegos.diseno.LocalExtra
import com.dorvoto.juegos.diseno.PantallaDespierta
import com.dorvoto.juegos.diseno.Pantalla
import com.dorvoto.juegos.diseno.R
import com.dorvoto.juegos.diseno.Seccion
import com.dorvoto.juegos.diseno.Tarjeta
import com.dorvoto.juegos.diseno.Tono
import com.dorvoto.juegos.enlace.CADA_CUANTO_SE_REPITE
import com.dorvoto.juegos.enlace.hayBluetooth
import kotlinx.coroutines.delay

// ===== Inicio: elegir la variante y cómo se juega =============================

@Composable
fun PantallaInicioBackgammon(
    alVolver: () -> Unit,
    alJugarAqui: (Variante) -> Unit,
    alInvitar: (Variante) -> Unit,
    alUnirse: () -> Unit,
    alVerReglas: () -> Unit
) {
    // Theme extras from LocalExtra; here they only supply the dimmed text colour used in the
    // explanatory texts.
    val extra = LocalExtra.current
    // The chosen variant lives only in this screen's remembered state and starts at NORMAL. It is
    // read when a button is tapped, so "Jugar aquí" and "Invitar" pass the current choice, while
    // alUnirse receives no variant at all.
    var variante by remember { mutableStateOf(Variante.NORMAL) }

    Pantalla("Backgammon", alVolver = alVolver) {
        Seccion("Cómo de larga")
        Tarjeta {
            Column {
                Eleccion(
                    opciones = Variante.entries.toList(),
                    elegida = variante,
                    etiqueta = { it.etiqueta },
                    alElegir = { variante = it }
                )
                Spacer(Modifier.height(E.sm))
                Text(
                    variante.explicacion,
                    color = extra.tenue,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }

        Seccion("En este teléfono")
        Tarjeta {
            Column {
                Text(
                    "Dos personas, una enfrente de la otra, con el teléfono en medio. " +
                        "El tablero se queda quieto: cada uno lo ve desde su lado, como uno de verdad.",
                    color = extra.tenue,
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(Modifier.height(E.md))
                BotonGrande(
                    texto = "Jugar aquí",
                    alPulsar = { alJugarAqui(variante) }
                )
            }
        }

        Seccion("Con otro teléfono, por Bluetooth")
        // When hayBluetooth() is false, only the notice is shown, so neither the invite callback
        // nor the join callback can be reached from this screen.
        if (!hayBluetooth()) {
            Aviso(
                "Este teléfono no tiene Bluetooth. " +
                    "Podéis jugar los dos en este mismo.",
                tono = Tono.NORMAL
            )
        } else {
            Tarjeta {
                Column {
                    Text(
                        "Sin internet y sin servidor. Uno invita y el otro se une.",
                        color = extra.tenue,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Spacer(Modifier.height(E.md))
                    BotonGrande(
                        texto = "Invitar",
                        alPulsar = { alInvitar(variante) }
                    )
                    Spacer(Modifier.height(E.sm))
                    BotonSuave(
                        texto = "Unirme a una partida",
                        alPulsar = alUnirse,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
            Spacer(Modifier.height(E.sm))
            Text(
                "🚨 Aquí no decidimos nosotros quién empieza: lo dicen los dados. " +
                    "Cada uno tira uno y sale el más alto, que es la regla del juego.",
                color = extra.tenue,
                style = MaterialTheme.typography.bodyMedium
            )
        }

        Spacer(Modifier.height(E.lg))
        BotonSuave(
            texto = "Cómo se juega",
            alPulsar = alVerReglas,
            modifier = Modifier.fillMaxWidth()
        )
    }
}

@Composable
fun PantallaReglasBackgammon(alVolver: () -> Unit) {
    val extra = LocalExtra.current
    Pantalla("Cómo se juega", alVolver = alVolver) {
        // Each pair is a title and a body; the loop below draws them as separate cards, in this
        // order.
        val puntos = listOf(
            "Es una carrera" to
                "Tus quince fichas van hacia tu casa, los seis puntos de abajo a la derecha. " +
                "El primero que las saca todas, gana.",
            "Dos dados, dos movimientos" to
                "Cada dado es un movimiento aparte: puedes mover dos fichas, o la misma dos veces. " +
                "Si sacas doble, son cuatro movimientos.",
            "Dónde se puede caer" to
                "En un punto vacío, en uno tuyo, o en uno donde el rival tenga UNA sola ficha " +
                "— y entonces te la comes y va a la barra. Con dos o más del rival, está cerrado.",
            "Volver de la barra, antes que nada" to
                "Si te comen, esa ficha entra por la casa del rival y no puedes mover ninguna " +
                "otra hasta meterla. Si está todo cerrado, pierdes el turno.",
            "🚨 Los dos dados, o el más alto" to
                "Hay que jugar los dos dados si se puede. Si solo cabe uno, tiene que ser el más alto. " +
                "No es un consejo: es obligatorio, y por eso la app no te deja terminar el turno antes de tiempo.",
            "Sacar las fichas" to
                "Cuando las quince están en casa. Un 4 saca del punto 4. Y si el dado es más alto " +
                "que tu punto más alto ocupado, sacas de ese.",
            "Y cuánto vale" to
                "Ganar vale 1. Si el otro no sacó ninguna ficha, 2 (gammon). " +
                "Y si además le queda alguna en la barra o en tu casa, 3 (backgammon)."
        )
        for ((titulo, texto) in puntos) {
            Spacer(Modifier.height(E.md))
            Tarjeta {
                Column {
                    Text(titulo, style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(E.xs))
                    Text(texto, color = extra.tenue, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
        Spacer(Modifier.height(E.lg))
        Text(
            "Sin cubo de doblar por ahora: es una negociación entre los dos teléfonos " +
                "y se hará más adelante.",
            color = extra.tenue,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

// ===== Jugar: el tablero, que es el juego =====================================

@Composable
fun PantallaJugarBackgammon(
    partida: PartidaBackgammon,
    alSalir: () -> Unit,
    alRevancha: (() -> Unit)? = null
) {
    val extra = LocalExtra.current
    // Lo que el jugador ha tocado para mover: un punto o la barra.
    var seleccionado by remember { mutableStateOf<Toque?>(null) }
    // Backing out of the screen does not leave directly; it opens the confirmation dialog at the
    // end of this function.
    var mostrarSalir by remember { mutableStateOf(false) }

    // La versión de la partida: las cuentas de abajo se recalculan cada vez que cambia.
    val version = partida.version
    // Read once per composition and used as a key below, so the destinations and origins are
    // recalculated when the turn changes hands even if the version did not.
    val puedoJugar = partida.puedoJugar()
    PantallaDespierta()

    // Notices about the other player's moves are only enabled in Bluetooth mode; on a shared phone
    // both players are watching anyway.
    AvisarQueJugoElOtro(partida.avisosDelOtro, activo = partida.modo == ModoBg.BLUETOOTH)

    // Mientras haga falta, se reenvía lo pendiente cada 2,5 segundos.
    LaunchedEffect(partida.hayQueRepetir) {
        // The loop checks the flag again after each delay, so nothing is resent if the pending
        // data was acknowledged meanwhile. Because the flag is also the effect key, the coroutine
        // is restarted whenever it changes, and the loop ends as soon as the flag is false.
        while (partida.hayQueRepetir) {
            delay(CADA_CUANTO_SE_REPITE)
            if (partida.hayQueRepetir) partida.repetirLoQueFalta()
        }
    }

    // A dónde puede ir lo que está seleccionado. Se calcula del motor y se cruza con lo
    // tocado: lo que no está en esta lista no se puede hacer y no se intenta.
    val destinos = remember(version, seleccionado, puedoJugar) {
        // Only a point or the bar can be an origin. A tap on the tray, or no selection, gives an
        // empty list, so no destination is highlighted.
        when (val t = seleccionado) {
            is Toque.EnPunto -> partida.destinosDe(t.punto)
            Toque.EnLaBarra -> partida.destinosDe(BARRA)
            else -> emptyList()
        }
    }
    // distinct() turns the possible steps into a set of starting places. With dice 3 and 5 that
    // can both be played from point 13, for example, 13 appears only once.
    val origenes = remember(version, puedoJugar) {
        partida.pasosPosibles().map { it.desde }.distinct()
    }
    // The block runs on the first composition and again each time the version changes. It drops
    // any selection left over from before a local or remote move, which could otherwise point at a
    // place that is no longer a valid origin. The 0 exists only because remember needs a value to
    // store.
    remember(version) {
        seleccionado = null
        0
    }

    // On a shared phone the board keeps the fixed view 0 for both players; over Bluetooth each
    // phone draws it from its own colour's side.
    val colorPropio = if (partida.modo != ModoBg.MISMO_TELEFONO) partida.miColor else 0
    // The when covers both modes, so adding a new ModoBg value forces a choice of subtitle here.
    val nombreRival = when (partida.modo) {
        ModoBg.MISMO_TELEFONO -> "Dos jugadores en este teléfono"
        ModoBg.BLUETOOTH -> partida.enlace?.nombreDelOtro ?: "Por Bluetooth"
    }

    Pantalla(
        titulo = "Backgammon",
        alVolver = { mostrarSalir = true },
        subtitulo = nombreRival,
        desplazable = false
    ) {
        // The screen scaffold is told not to scroll, and this column does its own vertical
        // scrolling so the board, buttons and log can all be reached.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
        ) {
            // Aviso: de quién es el turno y qué pasó con el otro teléfono.
            Cartel(partida)

            Spacer(Modifier.height(E.sm))

            // When it is not this player's turn, origins are passed as empty and alTocar as null,
            // so the board shows no hints and ignores taps.
            TableroBackgammon(
                tablero = partida.tablero,
                miVista = colorPropio,
                elegido = seleccionado,
                destinos = destinos,
                origenes = if (puedoJugar) origenes else emptyList(),
                ultima = partida.ultima,
                alTocar = if (puedoJugar) { t ->
                    // Si tocó donde se puede caer, se juega ese paso.
                    val paso = destinos.firstOrNull { p ->
                        when (t) {
                            is Toque.EnPunto -> p.hasta == t.punto
                            Toque.EnLaBandeja -> p.hasta == FUERA
                            else -> false
                        }
                    }
                    when {
                        // Playing a step takes precedence over selecting. If a point is both a
                        // destination of the selected checker and an origin of its own, tapping it
                        // plays the step instead of moving the selection.
                        paso != null -> {
                            partida.dar(paso)
                            seleccionado = null
                        }
                        // Tapping the selected origin again unselects it, and tapping another
                        // valid origin switches to it. Any other tap clears the selection.
                        t is Toque.EnPunto && t.punto in origenes ->
                            seleccionado = if (seleccionado == t) null else t
                        t == Toque.EnLaBarra && BARRA in origenes ->
                            seleccionado = if (seleccionado == t) null else t
                        else -> seleccionado = null
                    }
                } else null
            )

            Spacer(Modifier.height(E.md))

            Dados(partida)

            Spacer(Modifier.height(E.md))

            // Los botones del turno. Solo en partida: terminada se ofrece la revancha,
            // que es otra cosa.
            if (!partida.terminada) {
                // The callback clears the local selection after confirm, undo or reset, since
                // those change what can be moved.
                Botones(partida) { seleccionado = null }
            }

            // vecesRepetido shows how many resends have already been tried while the flag stays
            // up.
            if (partida.hayQueRepetir) {
                Spacer(Modifier.height(E.md))
                Aviso(
                    "Reenviando la jugada al otro teléfono… (${partida.vecesRepetido})",
                    tono = Tono.NORMAL
                )
            }
            if (partida.cableCaido) {
                Spacer(Modifier.height(E.md))
                Aviso("Se perdió la conexión. Nadie gana por esto.", tono = Tono.MAL)
            }
            if (partida.descuadre) {
                Spacer(Modifier.height(E.md))
                Aviso("Los dos teléfonos dejaron de coincidir. Mejor empezar otra.", tono = Tono.MAL)
            }

            // Without alRevancha only "Salir" is offered at the end of a game.
            if (partida.terminada) {
                Spacer(Modifier.height(E.lg))
                if (alRevancha != null) {
                    BotonGrande(
                        texto = "Otra",
                        alPulsar = alRevancha
                    )
                    Spacer(Modifier.height(E.sm))
                }
                BotonSuave(
                    texto = "Salir",
                    alPulsar = alSalir,
                    modifier = Modifier.fillMaxWidth()
                )
            }

            Spacer(Modifier.height(E.lg))

            // El registro de lo que se ha jugado.
            Registro(partida)

            Spacer(Modifier.height(E.xxl))
        }
    }

    // Confirming surrenders only while the game is still running. alSalir is called in both cases,
    // after the dialog has been closed.
    if (mostrarSalir) {
        AlertDialog(
            onDismissRequest = { mostrarSalir = false },
            confirmButton = {
                TextButton(onClick = {
                    mostrarSalir = false
                    if (!partida.terminada) partida.rendirse()
                    alSalir()
                }) { Text("Salir") }
            },
            dismissButton = {
                TextButton(onClick = { mostrarSalir = false }) { Text("Seguir") }
            },
            title = { Text(if (partida.terminada) "Salir" else "¿Dejar la partida?") },
            text = { Text(if (partida.terminada) "Vuelves a la lista de juegos."
                else "La partida se da por perdida.") }
        )
    }
}

@Composable
private fun Dados(partida: PartidaBackgammon) {
    val extra = LocalExtra.current
    // dados holds the two values of the current roll, or null before anyone has rolled this turn.
    val dados = partida.dados
    if (dados == null) {
        Text(
            text = if (partida.puedoJugar()) "Toca «Tirar»" else "Esperando la tirada del otro",
            modifier = Modifier.fillMaxWidth(),
            color = extra.tenue,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium
        )
        return
    }
    // Cuatro dados en un doble: los que quedan SIN GASTAR se ven, los usados se apagan.
    val valores = if (dados[0] == dados[1]) listOf(dados[0], dados[0], dados[0], dados[0])
        else listOf(dados[0], dados[1])
    // A mutable copy is needed because each shown die takes one matching unused value from it.
    // With 4‑4 and two fours unused, the first two dice are lit and the last two dimmed. With 3‑5
    // and only the 5 unused, the 3 is dimmed and the 5 lit.
    val sinGastar = partida.dadosSinGastar().toMutableList()
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        for (v in valores) {
            val vivo = sinGastar.remove(v)
            UnDado(v, vivo)
            // Padding on an empty Spacer puts the same gap on every side, which separates the dice
            // horizontally.
            Spacer(Modifier.padding(E.xs))
        }
    }
}

@Composable
private fun UnDado(valor: Int, vivo: Boolean) {
    val colores = MaterialTheme.colorScheme
    // The same rounded shape is used for both the fill and the border, so they line up.
    val forma = RoundedCornerShape(R.chico)
    Box(
        Modifier
            .size(46.dp)
            .background(
                if (vivo) colores.primary else colores.surfaceContainerHigh,
                forma
            )
            .border(
                1.dp,
                if (vivo) Color.Transparent else colores.outlineVariant,
                forma
            ),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = valor.toString(),
            color = if (vivo) colores.onPrimary else colores.outline,
            style = MaterialTheme.typography.headlineSmall
        )
    }
}

@Composable
private fun Botones(partida: PartidaBackgammon, alLimpiar: () -> Unit) {
    val puedoJugar = partida.puedoJugar()
    Column {
        // Rolling comes first. A blocked position offers passing the turn, but only to the player
        // who may act. Otherwise the confirm button is shown, and it is enabled only when it is
        // this player's turn and the move is complete.
        if (partida.hayQueTirar) {
            BotonGrande(
                texto = "Tirar los dados",
                alPulsar = { partida.tirar() }
            )
        } else if (partida.bloqueado && puedoJugar) {
            BotonGrande(
                texto = "Bloqueado: pasar turno",
                alPulsar = { partida.confirmar(); alLimpiar() }
            )
        } else {
            BotonGrande(
                texto = if (partida.jugadaCompleta) "Confirmar la jugada"
                    else "Te faltan dados por jugar",
                alPulsar = { partida.confirmar(); alLimpiar() },
                activo = puedoJugar && partida.jugadaCompleta
            )
        }

        // The undo options depend only on there being steps already played this turn; "Empezar el
        // turno de nuevo" uses deshacerTodo to undo all of them at once.
        if (partida.hechos.isNotEmpty()) {
            Spacer(Modifier.height(E.sm))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                BotonSuave(
                    texto = "Deshacer",
                    alPulsar = { partida.deshacer(); alLimpiar() },
                    modifier = Modifier.weight(1f)
                )
                Spacer(Modifier.padding(E.xs))
                BotonSuave(
                    texto = "Empezar el turno de nuevo",
                    alPulsar = { partida.deshacerTodo(); alLimpiar() },
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}

@Composable
private fun Cartel(partida: PartidaBackgammon) {
    val extra = LocalExtra.current
    val colores = MaterialTheme.colorScheme
    // The first matching case wins: a finished game always takes the "bien" colour, even on the
    // winner's own turn.
    val color = when {
        partida.terminada -> extra.bien
        partida.puedoJugar() -> colores.primary
        else -> colores.outline
    }
    Box(
        Modifier
            .fillMaxWidth()
            .background(color.copy(alpha = 0.13f), RoundedCornerShape(R.medio))
            .border(1.dp, color.copy(alpha = 0.4f), RoundedCornerShape(R.medio))
            .padding(E.md),
        contentAlignment = Alignment.TopStart
    ) {
        Column {
            Text(
                text = partida.aviso.ifBlank { "—" },
                color = color,
                style = MaterialTheme.typography.titleLarge
            )
            // The other player's last action is hidden once the game is over, leaving only the
            // final notice.
            if (partida.loQueHizoElOtro.isNotBlank() && !partida.terminada) {
                Text(
                    partida.loQueHizoElOtro,
                    color = extra.tenue,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // Salida: cuánto le queda a cada uno.
            Spacer(Modifier.height(E.sm))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // One column per player. On a shared phone each shows its name; over Bluetooth it
                // shows "Tú" for miColor and "Él" for the other. The colour of the label follows
                // BLANCAS or the other side, not who owns the phone.
                for (jugador in 0..1) {
                    Column {
                        Text(
                            text = if (partida.modo == ModoBg.MISMO_TELEFONO) partida.nombreDe(jugador)
                                else if (jugador == partida.miColor) "Tú" else "Él",
                            color = if (jugador == BLANCAS) COLOR_BLANCAS else COLOR_NEGRAS,
                            style = MaterialTheme.typography.labelMedium
                        )
                        // The pip count and the number of checkers already borne off, both taken
                        // straight from the board for that player.
                        Text(
                            "${partida.tablero.pip(jugador)} pips · " +
                                "${partida.tablero.fuera[jugador]} fuera",
                            style = MaterialTheme.typography.titleMedium
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun Registro(partida: PartidaBackgammon) {
    val extra = LocalExtra.current
    val colores = MaterialTheme.colorScheme
    Text(
        "Jugadas",
        color = extra.tenue,
        style = MaterialTheme.typography.labelMedium
    )
    Spacer(Modifier.height(E.xs))
    Tarjeta {
        Column {
            if (partida.registro.isEmpty()) {
                Text(
                    "Todavía no ha jugado nadie.",
                    color = extra.tenue,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // Las últimas arriba: es para ver lo que acaba de pasar.
            for (apunte in partida.registro.reversed().take(20)) {
                Row(
                    Modifier.padding(vertical = 2.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The name colour marks which side made the move: primary for BLANCAS, "bien"
                    // for the other.
                    val color = if (apunte.jugador == BLANCAS) colores.primary else extra.bien
                    Text(
                        text = partida.nombreDe(apunte.jugador),
                        color = color,
                        style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier.padding(end = E.sm)
                    )
                    Text(apunte.texto, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}
