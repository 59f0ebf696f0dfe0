/*
 * Compose screens for the chess game: a start screen, a static rules screen and the game screen.
 * The start screen builds a Reloj from the chosen clock mode and time and hands it to the play or
 * invite callbacks. The game screen only reads a PartidaAjedrez and calls into it. It keeps the
 * selected square and the pending promotion choices as local state and passes them down to
 * contenidoJugar together with their setters. onCasillaClick turns taps into partida.jugar calls,
 * work tied to the position is keyed on partida.version, and a change of that value also drops the
 * selection. Piece and side codes keep the colour in the bit worth 8, so xor 8 or xor NEGRO flips
 * a side and "and 7" keeps only the piece type.
 */
package com.dorvoto.juegos.ajedrez

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.dorvoto.juegos.R as JR
import com.dorvoto.juegos.diseno.AvisarQueJugoElOtro
import com.dorvoto.juegos.diseno.Aviso
import com.dorvoto.juegos.diseno.BotonGrande
import com.dorvoto.juegos.diseno.BotonSuave
import com.dorvoto.juegos.diseno.ColoresExtra
import com.dorvoto.juegos.diseno.E
import com.dorvoto.juegos.diseno.Eleccion
import com.dorvoto.juegos.diseno.LocalExtra
import com.dorvoto.juegos.diseno.Pantalla
import com.dorvoto.juegos.diseno.PantallaDespierta
import com.dorvoto.juegos.diseno.R
import com.dorvoto.juegos.diseno.Seccion
import com.dorvoto.juegos.diseno.Tarjeta
import com.dorvoto.juegos.diseno.Tono
import com.dorvoto.juegos.enlace.CADA_CUANTO_SE_REPITE
import com.dorvoto.juegos.enlace.hayBluetooth
import kotlinx.coroutines.delay

/** Elige el tiempo entre los atajos o escribiendo minutos y segundos a mano. */
@Composable
private fun ElegirTiempo(
    modo: ModoReloj,
    atajos: List<Int>,
    enPalabras: (Int) -> String,
    alElegir: (Int) -> Unit,
) {
    // Shared by both clocked modes. It expects at least three shortcuts, because the fields start
    // from atajos[2]; for example 300 gives min "5" and seg "0". Every change of the resulting
    // total is reported upward through alElegir.
    val t = LocalExtra.current
    // Arranca del tercer atajo y vuelve a él cada vez que cambia el modo.
    var min by remember(modo) { mutableStateOf((atajos[2] / 60).toString()) }
    var seg by remember(modo) { mutableStateOf((atajos[2] % 60).toString()) }
    // Empty or unparsable fields count as 0, so min "2" with seg "" gives 120, and clearing both
    // fields gives 0.
    val total = (min.toIntOrNull() ?: 0) * 60 + (seg.toIntOrNull() ?: 0)

    // The effect also runs on first composition, so the parent's time state takes the starting
    // shortcut as soon as a clocked mode is shown, instead of keeping its own default.
    LaunchedEffect(total) { alElegir(total) }

    // Picking a shortcut rewrites both fields, for example 90 becomes "1" and "30". That changes
    // total, which reaches the parent through the same effect above.
    Eleccion(atajos, total, enPalabras) { v -> min = (v / 60).toString(); seg = (v % 60).toString() }
    Spacer(Modifier.height(E.md))
    Text(
        "O escribe el que quieras",
        color = t.tenue,
        style = MaterialTheme.typography.bodyMedium,
    )
    Spacer(Modifier.height(E.sm))

    // Minutos y segundos uno al lado del otro.
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // These caps only bound what can be typed. Whether the total is an allowed clock time is
        // decided by Reloj.tiempoVale in the caller.
        CasillaDeNumero(min, "Minutos", 180) { min = it }
        Spacer(Modifier.width(E.sm))
        CasillaDeNumero(seg, "Segundos", 59) { seg = it }
    }
}

/** Solo deja escribir números en el rango válido. */
@Composable
private fun CasillaDeNumero(
    valor: String,
    etiqueta: String,
    tope: Int,
    alCambiar: (String) -> Unit,
) {
    // Non-digits are dropped and at most four digits are kept. Because the shown value always
    // comes from the caller, a rejected edit leaves the field unchanged. With tope 59, "5" then
    // "57" is accepted, but "575" is refused and the field stays "57"; pasting "1a2" becomes "12".
    OutlinedTextField(
        value = valor,
        onValueChange = { nuevo ->
            val digitos = nuevo.filter { it.isDigit() }.take(4)
            when {
                // An empty field is allowed so the user can clear it; ElegirTiempo reads "" as 0.
                digitos.isEmpty() -> alCambiar("")
                digitos.toIntOrNull()?.let { it <= tope } == true -> alCambiar(digitos)
                else -> Unit  // Se ignora en silencio.
            }
        },
        modifier = Modifier.width(120.dp).heightIn(min = E.toqueMinimo),
        label = { Text(etiqueta) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
    )
}

/** Comienzo de partida. */
@Composable
fun PantallaInicioAjedrez(
    alVolver: () -> Unit,
    alJugarAqui: (Reloj) -> Unit,
    alInvitar: (Reloj) -> Unit,
    alUnirse: () -> Unit,
    alVerReglas: () -> Unit,
) {
    // The mode and the two times live in separate state. reloj is rebuilt on every recomposition
    // from whichever time the current mode uses.
    val extra: ColoresExtra = LocalExtra.current
    val modo = remember { mutableStateOf(ModoReloj.LIBRE) }
    // 60 and 600 only hold until ElegirTiempo reports its first total for the matching mode.
    val segundos = remember { mutableStateOf(60) }
    val segundosJugador = remember { mutableStateOf(600) }
    val reloj = when (modo.value) {
        ModoReloj.LIBRE -> Reloj(ModoReloj.LIBRE)
        ModoReloj.POR_JUGADA -> Reloj(modo.value, segundos.value)
        ModoReloj.POR_JUGADOR -> Reloj(modo.value, segundosJugador.value)
    }
    // Sin reloj siempre se puede empezar; con reloj, solo si el tiempo vale.
    val listo = !reloj.hayReloj || Reloj.tiempoVale(reloj.segundos)
    Pantalla("Ajedrez", alVolver) {
        Seccion("El reloj")
        // Tarjeta apila en un Box: la columna pone uno debajo del otro.
        Tarjeta { Column {
            Text("¿Con qué tiempo se juega?", style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(E.sm))
            // Receives listo so the card can show the range warning when the chosen time is
            // rejected.
            ContenidoReloj(reloj, extra, listo, modo, segundos, segundosJugador)
            if (modo.value != ModoReloj.LIBRE) {
                Spacer(Modifier.height(E.xs))
                Text(
                    "Quien se acaba el tiempo, pierde. Las taquillas no se pueden comer, así que los "
                        + "tiempos pueden ser más cortos que en otros sitios.",
                    style = MaterialTheme.typography.bodyMedium, color = extra.tenue,
                )
            }
        } }
        Seccion("En este teléfono")
        Tarjeta {
            // The same reloj and listo gate this button and the invite button, so both ways to
            // start use one clock.
            ContenidoJugarAqui(extra, listo, alJugarAqui, reloj)
        }

        Seccion("Con otro teléfono, por Bluetooth")
        // Without Bluetooth the invite and join card is not composed at all, only the notice.
        if (!hayBluetooth()) {
            Aviso("Este teléfono no tiene Bluetooth. Podéis jugar los dos en este mismo.", Tono.NORMAL)
        } else {
            Tarjeta {
                AccionesInicioAjedrez(extra, listo, alInvitar, reloj, alUnirse)
            }
            Spacer(Modifier.height(E.sm))
            Text(
                "Las blancas son de quien se une, y empiezan. El reloj lo pone quien invita.",
                style = MaterialTheme.typography.bodyMedium, color = extra.tenue,
            )
        }

        Spacer(Modifier.height(E.lg))
        BotonSuave("Cómo se juega", alPulsar = { alVerReglas() }, modifier = Modifier.fillMaxWidth())
    }
}

/** Tarjeta del reloj: modo, su explicación y, si hay límite, el tiempo a elegir. */
@Composable
private fun ContenidoReloj(
    reloj: Reloj, extra: ColoresExtra, tiempoValido: Boolean, modo: MutableState<ModoReloj>,
    tiempoJugada: MutableState<Int>, tiempoJugador: MutableState<Int>,
) {
    // Writes go through the MutableState parameters owned by PantallaInicioAjedrez. The new reloj
    // therefore appears on the parent's next recomposition, not in this call.
    Column {
        // Offers every ModoReloj entry, labelled by its etiqueta; picking one replaces modo, which
        // hides or shows the time picker below.
        Eleccion(ModoReloj.entries.toList(), modo.value, { it.etiqueta }, { modo.value = it })
        Spacer(Modifier.height(E.sm))
        Text(reloj.explicacion(), color = extra.tenue, style = MaterialTheme.typography.bodyMedium)
        if (modo.value != ModoReloj.LIBRE) {
            Spacer(Modifier.height(E.md))
            // Passing modo.value keys ElegirTiempo's remembered fields, so a mode switch restarts
            // them from the third shortcut of the new list.
            ElegirTiempo(
                modo.value,
                if (modo.value == ModoReloj.POR_JUGADA) Reloj.PARA_JUGADA else Reloj.PARA_JUGADOR,
                { reloj.enPalabras(it) },
                { segundos ->
                    // El tiempo elegido va a la jugada o al jugador según el modo activo
                    if (modo.value == ModoReloj.POR_JUGADA) {
                        tiempoJugada.value = segundos
                    } else {
                        tiempoJugador.value = segundos
                    }
                },
            )
            // tiempoValido comes from the parent's listo, which is computed from the previous
            // reloj, so the warning follows the last reported total.
            if (!tiempoValido) {
                Spacer(Modifier.height(E.sm))
                // The bounds put into words here are Reloj.MINIMO and Reloj.TOPE, the range that
                // Reloj.tiempoVale checks.
                Aviso("Pon un tiempo entre ${reloj.enPalabras(Reloj.MINIMO)} y ${reloj.enPalabras(Reloj.TOPE)}.", Tono.MAL)
            }
        }
    }
}

/** Tarjeta para jugar dos personas en el mismo teléfono. */
@Composable
private fun ContenidoJugarAqui(extra: ColoresExtra, tiempoValido: Boolean, onJugar: (Reloj) -> Unit, reloj: Reloj) {
    // The button is disabled while the chosen time is invalid, and a press hands over the reloj
    // built in this composition.
    Column {
        Text(
            "Dos personas, una enfrente de la otra, con el teléfono en medio. El tablero se queda quieto: cada uno lo ve desde su lado, como uno de verdad.",
            color = extra.tenue, style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(E.md))
        BotonGrande("Jugar aquí", activo = tiempoValido, alPulsar = { onJugar(reloj) })
    }
}

// Botones de invitar y unirse de la pantalla de inicio del ajedrez.
@Composable
private fun AccionesInicioAjedrez(
    extra: ColoresExtra,
    habilitado: Boolean,
    alInvitar: (Reloj) -> Unit,
    reloj: Reloj,
    alUnirse: () -> Unit
) {
    // Invitar is gated by habilitado and carries the chosen clock. Joining is always enabled and
    // takes no Reloj, because the shown text says the inviter sets the clock.
    Column {
        Text("Sin internet y sin servidor. Uno invita y el otro se une.", color = extra.tenue, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(E.md))
        BotonGrande("Invitar", activo = habilitado, alPulsar = { alInvitar(reloj) })
        Spacer(Modifier.height(E.sm))
        BotonSuave("Unirme a una partida", Modifier.fillMaxWidth(), alPulsar = { alUnirse() })
    }
}

// ============================================================================
//  CÓMO SE JUEGA
// ============================================================================

@Composable
fun PantallaReglasAjedrez(alVolver: () -> Unit) {
    val extra = LocalExtra.current
    Pantalla("Cómo se juega", alVolver) {
        // Each pair is a card title and its body text.
        val bloques = listOf(
            "Las piezas" to "El rey va una casilla en cualquier dirección. La dama, cuantas quiera en recto o en diagonal. La torre en recto, el alfil en diagonal, el caballo en «L» —y es el único que salta—. El peón avanza una (dos la primera vez) y come en diagonal.",
            "Las tres jugadas raras" to "ENROQUE: el rey va dos casillas hacia una torre y ella salta al otro lado. AL PASO: un peón que se te cuela de dos, lo comes como si hubiera ido de una. CORONACIÓN: tu peón llega al final y se cambia por la pieza que quieras.",
            "Ganar" to "Jaque mate: el rey está atacado y no hay forma de salvarlo.",
            "Y ojo con el ahogado" to "Si al que le toca NO está en jaque pero no tiene ninguna jugada legal, la partida es TABLAS. No es victoria. Es la regla que más gente cree al revés, y arruina finales ganados.",
            "Tablas también son" to "Cuando no queda material para dar mate, cuando se repite la misma posición tres veces, y cuando pasan 50 jugadas de cada uno sin mover un peón ni comer nada."
        )
        // Each card is preceded by a medium gap, so the first card also sits below the screen
        // header with that gap.
        bloques.forEach { (t, c) ->
            Spacer(Modifier.height(E.md))
            Tarjeta {
                Column {
                    Text(t, style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(E.xs))
                    Text(c, color = extra.tenue, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
        Spacer(Modifier.height(E.lg))
        Text("Al tocar una pieza, la app te marca a dónde puede ir. Ahí se ven solas las jugadas raras y las piezas que están clavadas.", color = extra.tenue, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
fun PantallaJugarAjedrez(partida: PartidaAjedrez, alSalir: () -> Unit, alRevancha: (() -> Unit)? = null) {
    val extra = LocalExtra.current
    val scheme = MaterialTheme.colorScheme

    // Holds the index of the selected board square, or null when nothing is selected.
    var seleccionada by remember { mutableStateOf<Int?>(null) }
    var mostrarSalir by remember { mutableStateOf(false) }
    // La pantalla queda despierta mientras se juega.
    PantallaDespierta()
    // The second argument tells the notice whether the game is played over Bluetooth.
    AvisarQueJugoElOtro(
        partida.avisosDelOtro,
        partida.modo == ModoAjedrez.BLUETOOTH,
    )
    // Mientras el otro no confirma una jugada mía, vuelvo a decírsela cada ratito.
    LaunchedEffect(partida.hayQueRepetir) {
        // hayQueRepetir is checked again after the delay, so a move confirmed during the wait is
        // not sent again. The effect restarts whenever the flag changes.
        while (partida.hayQueRepetir) {
            delay(CADA_CUANTO_SE_REPITE)
            if (partida.hayQueRepetir) partida.repetirLoQueFalta()
        }
    }
    // La ronda de opciones al coronar: null = diálogo cerrado; lista = piezas para elegir.
    var opciones by remember { mutableStateOf<List<Jugada>?>(null) }
    // Read once per composition and used as the key for everything that depends on the position.
    val v = partida.version
    val tab = partida.tablero
    val puedoJugar = partida.puedoJugar()
    val esBluetooth = partida.modo == ModoAjedrez.BLUETOOTH
    // Only a Bluetooth player with black sees the board turned; on a shared phone white is always
    // at the bottom.
    val volteado = esBluetooth && partida.miColor == NEGRO
    val colorAbajo = if (esBluetooth) partida.miColor else BLANCO
    // El color contrario.
    val colorArriba = colorAbajo xor NEGRO
    // Recalculo solo cuando cambia la posición, la selección o si puedo jugar.
    val destinos = remember(v, seleccionada, puedoJugar) {
        // Empty whenever this side may not move or nothing is selected, so no target dots are
        // drawn then.
        val s = seleccionada
        if (puedoJugar && s != null) tab.destinosDe(s) else emptyList()
    }
    // Cada posición nueva borra la pieza seleccionada.
    remember(v) {
        // remember(v) runs this block on first composition and again each time v changes; the 0 is
        // only the value it keeps. Clearing here stops a selection from an old position from being
        // reused.
        seleccionada = null
        0
    }

    // The game is ticked every 100 ms only when it has a clock. The effect is keyed on terminada,
    // so the loop ends once the game is over.
    if (partida.reloj.hayReloj) LaunchedEffect(partida.terminada) {
        while (!partida.terminada) { delay(100); partida.tic() }
    }

    val subtitulo = when (partida.modo) {
        ModoAjedrez.MISMO_TELEFONO -> "Dos jugadores en este teléfono"
        // El nombre del rival en Bluetooth.
        ModoAjedrez.BLUETOOTH -> partida.enlace?.nombreDelOtro ?: "Por Bluetooth"
    }
    // La flecha de volver abre el diálogo de salir.
    Pantalla("Ajedrez", alVolver = { mostrarSalir = true }, subtitulo, false) {
        // Selection and promotion state stay in this function, and contenidoJugar gets their
        // values plus setters to change them.
        contenidoJugar(partida, colorArriba, tab, volteado, destinos, puedoJugar, colorAbajo, alRevancha, alSalir, extra, seleccionada, { seleccionada = it }, opciones, { opciones = it }, scheme)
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
                        // The choices are listed by their corona code from highest to lowest.
                        lista.sortedByDescending { it.corona }.forEach { j ->
                            Box(
                                Modifier
                                    .size(56.dp)
                                    .background(scheme.surfaceContainerHigh, RoundedCornerShape(12.dp))
                                    .border(1.dp, scheme.outlineVariant, RoundedCornerShape(12.dp))
                                    .clickable {
                                        // Plays the chosen move, then closes the dialog and clears
                                        // the selection, matching the single-move path in
                                        // onCasillaClick.
                                        partida.jugar(j)
                                        opciones = null
                                        seleccionada = null
                                    },
                                contentAlignment = Alignment.Center,
                            ) {
                                // The piece is drawn in the colour of the side to move by
                                // combining the crowned type with tab.turno.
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

    // Exit confirmation. While the game is still running, leaving counts as a loss, as the text
    // says.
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
                TextButton(onClick = { abandonar(partida, alSalir) { mostrarSalir = false } }) {
                    // abandonar closes the dialog, surrenders if the game is unfinished, and then
                    // leaves.
                    Text("Salir", color = scheme.error)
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

// El cuerpo de la partida: cartel, tablero, comidas, avisos, botones y jugadas. [volteado] gira el
// tablero para quien juega con negras; [colorAbajo] es el bando de abajo y [colorArriba], el de arriba.
@Composable
private fun contenidoJugar(
    ajedrez: PartidaAjedrez, colorArriba: Int, tablero: Tablero, volteado: Boolean, destinos: List<Jugada>,
    puedoTocar: Boolean, colorAbajo: Int, alOtra: (() -> Unit)?, alSalir: () -> Unit, extra: ColoresExtra,
    seleccionada: Int?, setSeleccionada: (Int?) -> Unit, opciones: List<Jugada>?,
    setOpciones: (List<Jugada>) -> Unit, colores: ColorScheme,
) {
    // The destinations are already empty when this side may not move, so stale targets are never
    // drawn.
    val posibles = destinos.map { it.hasta }
    // The whole column scrolls, so the move list below the board stays reachable on short screens.
    Surface {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            Cartel(ajedrez)
            Spacer(Modifier.height(E.sm))
            // The top strip belongs to the side at the top and is labelled as the opponent's
            // (esMio false). The bottom strip at 436 is labelled as the player's own.
            Comidas(ajedrez, colorArriba, false)
            Spacer(Modifier.height(E.xs))
            // When this side may not move, alTocar is null and the board renders with no click
            // handlers.
            TableroAjedrez(
                tablero,
                volteado = volteado,
                seleccionada = seleccionada,
                marcadas = posibles,
                ultima = ajedrez.ultima,
                alTocar = if (puedoTocar) { celda: Int ->
                    onCasillaClick(tablero, ajedrez, seleccionada, setSeleccionada, setOpciones, celda)
                } else null,
            )
            Spacer(Modifier.height(E.xs))
            Comidas(ajedrez, colorAbajo, true)
            // The connection and mismatch notices are independent, so both can show at once.
            if (ajedrez.cableCaido) {
                Spacer(Modifier.height(E.md))
                Aviso("Se perdió la conexión. La partida queda como está: nadie gana por esto.", Tono.MAL)
            }
            if (ajedrez.descuadre) {
                Spacer(Modifier.height(E.md))
                Aviso("Los dos teléfonos dejaron de coincidir. Mejor empezar otra.", Tono.MAL)
            }
            // A finished game offers Otra only when a rematch callback was given, and always
            // offers Salir. A running game offers only Rendirse.
            if (ajedrez.terminada) {
                Spacer(Modifier.height(E.lg))
                if (alOtra != null) {
                    BotonGrande("Otra") { alOtra() }
                    Spacer(Modifier.height(E.sm))
                }
                BotonSuave("Salir", Modifier.fillMaxWidth()) { alSalir() }
            } else {
                Spacer(Modifier.height(E.lg))
                BotonSuave("Rendirse", Modifier.fillMaxWidth()) { ajedrez.rendirse() }
            }
            Spacer(Modifier.height(E.lg))
            Text("Jugadas", color = extra.tenue, style = MaterialTheme.typography.labelMedium)
            Spacer(Modifier.height(E.xs))
            Tarjeta {
                Column {
                    // The empty-state text and the list below are exclusive only because reversing
                    // an empty registro yields no rows.
                    if (ajedrez.registro.isEmpty()) {
                        Text("Todavía no ha jugado nadie.", color = extra.tenue,
                            style = MaterialTheme.typography.bodyMedium)
                    }
                    // Las 25 jugadas más recientes, primero la última
                    ajedrez.registro.reversed().take(25).forEach { apunte ->
                        Row(Modifier.padding(vertical = 2.dp)) {
                            // Colour 0 is white; any other value is labelled black.
                            Text(
                                if (apunte.color == 0) "Blancas" else "Negras",
                                Modifier.padding(end = E.sm),
                                color = if (apunte.color == 0) colores.primary else extra.bien,
                                style = MaterialTheme.typography.labelMedium,
                            )
                            Text(apunte.texto, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }
            Spacer(Modifier.height(E.xxl))
        }
    }
}

// Toque en una casilla: juega, pide elegir entre varias jugadas o cambia la selección.
private fun onCasillaClick(
    tablero: Tablero,
    partida: PartidaAjedrez,
    selected: Int?,
    setSelected: (Int?) -> Unit,
    setOpciones: (List<Jugada>) -> Unit,
    sq: Int,
) {
    // The move list is recomputed from the board rather than taken from destinos. Several moves to
    // the same square are told apart in the dialog by their corona piece. A single match is played
    // at once and the selection is cleared.
    val opciones = selected?.let { s -> tablero.destinosDe(s).filter { it.hasta == sq } }
    if (opciones != null && opciones.isNotEmpty()) {
        if (opciones.size > 1) {
            setOpciones(opciones) // hay que elegir entre varias jugadas
        } else {
            partida.jugar(opciones[0])
            // A tap that matches no move falls through: a piece of the side to move becomes the
            // selection, so tapping another own piece switches to it.
            setSelected(null)
        }
    } else if (tablero.casillas[sq] != 0 && colorDe(tablero.casillas[sq]) == tablero.turno) {
        // Tocar la pieza ya seleccionada la deselecciona.
        setSelected(if (selected == sq) null else sq)
    } else {
        // Tapping an empty square, an enemy piece that is not a target, or anything else clears
        // the selection.
        setSelected(null)
    }
}

// Cierra la confirmación, se rinde si la partida sigue en juego y sale.
private fun abandonar(
    partida: PartidaAjedrez,
    onSalir: () -> Unit,
    cerrar: () -> Unit,
) {
    // The dialog closes first. The surrender is issued before onSalir, so the game is marked lost
    // before the screen is left.
    cerrar()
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

    // The first matching case wins. A finished game takes the bien colour even if the final
    // position is check, and check is shown even when it is not this side's turn.
    val color = when {
        partida.terminada -> extra.bien
        partida.tablero.enJaque() -> colores.error
        partida.puedoJugar() -> colores.primary
        else -> colores.outline
    }

    // One colour gives both a faint fill (alpha 0.13) and a stronger border (alpha 0.4), so the
    // banner tint always matches its text.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(color.copy(alpha = 0.13f), forma)
            .border(1.dp, color.copy(alpha = 0.4f), forma)
            .padding(E.md),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(verticalArrangement = Arrangement.Top) {
            // A blank aviso shows an em dash, so the banner keeps its height.
            Text(partida.aviso.ifBlank { "\u2014" }, color = color, style = MaterialTheme.typography.titleMedium)
            // What the opponent did is hidden once the game is over, leaving only the result.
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
                    // White (0) is on the left and black (8) on the right, whichever way the board
                    // is turned.
                    Reloj(partida, 0)
                    Reloj(partida, 8)
                }
            }
        }
    }
}

// Shows one player's label and remaining clock time; the time turns to the error colour at 10 or less.
@Composable
private fun Reloj(partida: PartidaAjedrez, color: Int) {
    // Kotlin picks this composable over the Reloj class by its arguments, (PartidaAjedrez, Int).
    val extra = LocalExtra.current
    val colores = MaterialTheme.colorScheme
    // A side's clock counts as "on turn" only while the game is still running.
    val turno = partida.tablero.turno == color && !partida.terminada
    val quedan = partida.crono.quedan(color)
    Column {
        Text(if (color == 0) "Blancas" else "Negras", color = extra.tenue,
            style = MaterialTheme.typography.labelMedium)
        // Low time takes priority over the turn highlight. A waiting side with 8 left is shown in
        // the error colour, not dimmed.
        Text(
            partida.crono.texto(color),
            color = if (quedan <= 10) colores.error else if (turno) colores.primary else extra.tenue,
            style = MaterialTheme.typography.headlineMedium,
        )
    }
}

// Pantallas de Ajedrez: opciones, reglas y partida.

// Tira con las piezas comidas por un bando, mayores primero, y la ventaja en
// puntos junto al rótulo cuando la hay.
@Composable
private fun Comidas(partida: PartidaAjedrez, deQuien: Int, esMio: Boolean) {
    // Shows what deQuien has taken. The opposite colour's pieces are listed from highest value
    // down, and the lead is that total minus what deQuien has lost.
    val c = LocalExtra.current
    // El bando contrario se obtiene alternando el bit de color (8).
    val comidas = partida.comidas(deQuien xor 8).sortedByDescending { valorDePieza(it and 7) }
    // For example, if deQuien took pieces worth 8 and lost pieces worth 3, miValor is 8, suyoValor
    // is 3 and ventaja is 5, shown as "+5". The other side's strip then gets -5 and shows no
    // number.
    val miValor = partida.comidas(deQuien xor 8).sumOf { valorDePieza(it and 7) }
    val suyoValor = partida.comidas(deQuien).sumOf { valorDePieza(it and 7) }
    val ventaja = miValor - suyoValor
    // Sin piezas ni ventaja solo queda un pequeño hueco.
    if (comidas.isEmpty() && ventaja <= 0) {
        // With nothing taken and no lead, the strip keeps only a small gap.
        Spacer(Modifier.height(E.xs))
        return
    }
    Column(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                when {
                    // On a shared phone the label names the side. Over Bluetooth esMio picks
                    // between the player's own captures and the opponent's.
                    partida.modo == ModoAjedrez.MISMO_TELEFONO ->
                        "Comió ${if (deQuien == 0) "el blanco" else "el negro"}"
                    esMio -> "Te has comido"
                    else -> "Te ha comido"
                },
                style = MaterialTheme.typography.labelMedium,
                color = c.tenue
            )
            // Only a positive lead is written, so at most one of the two strips shows a number.
            if (ventaja > 0) {
                Spacer(Modifier.width(E.sm))
                Text("+$ventaja", style = MaterialTheme.typography.labelLarge, color = c.bien)
            }
        }
        // Hasta 10 piezas por fila.
        comidas.chunked(10).forEach { fila ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(28.dp),   // alto fijo
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Each row holds up to 10 pieces at 26 dp inside a fixed 28 dp height, so a strip
                // grows only by whole rows.
                fila.forEach { p ->
                    Image(
                        painter = painterResource(dibujoDe(p)),
                        contentDescription = null,
                        modifier = Modifier.size(26.dp),
                        contentScale = ContentScale.Fit
                    )
                }
            }
        }
    }
}

// Casillas claras y oscuras: tonos medios, para que se vean las piezas de los dos colores.
private val CasillaClara = Color(0xFFD9C39A)
/**
 * These fixed colours are used only by TableroAjedrez and do not follow the Material colour
 * scheme.
 */
private val CasillaOscura = Color(0xFF9C7A54)
/**
 * Marks both the origin and the target square of the last move.
 */
private val CasillaUltima = Color(0xFFC9B458)

// El tablero de 8×8: la fila 8 arriba salvo [volteado]. Marca la casilla elegida, la última
// jugada y, con un punto, las casillas a las que se puede ir; un toque da la casilla 0x88.
@Composable
private fun TableroAjedrez(
    tablero: Tablero,
    volteado: Boolean,
    seleccionada: Int?,
    marcadas: List<Int>,
    ultima: Jugada?,
    alTocar: ((Int) -> Unit)?,
) {
    // aspectRatio(1f) makes the board a square as wide as the screen, and the weighted rows and
    // cells split it into 64 equal squares.
    val colores = MaterialTheme.colorScheme
    Column(Modifier.fillMaxWidth().aspectRatio(1f)) {
        // Unturned, row i shows rank 7 - i and column j shows file j, so the top-left cell is
        // casilla(0, 7).
        for (i in 0..7) Row(Modifier.fillMaxWidth().weight(1f)) {
            for (j in 0..7) {
                // Volteado, la h1 queda arriba a la izquierda y la a8 abajo a la derecha.
                val s = if (volteado) casilla(7 - j, i) else casilla(j, 7 - i)
                // The first matching case wins: the selected square, then the last move, then the
                // normal light or dark pattern.
                val fondo = when {
                    s == seleccionada -> colores.primary
                    s == ultima?.desde || s == ultima?.hasta -> CasillaUltima
                    // a1 (0 + 0) es oscura.
                    (colDe(s) + filDe(s)) % 2 == 0 -> CasillaOscura
                    else -> CasillaClara
                }
                // Each cell is named for accessibility services. It is clickable only while
                // alTocar is non-null, and a tap reports the square index s.
                Box(
                    Modifier.weight(1f).fillMaxHeight().background(fondo)
                        .semantics { contentDescription = nombreCasilla(s) }
                        .then(if (alTocar != null) Modifier.clickable { alTocar(s) } else Modifier),
                    contentAlignment = Alignment.Center,
                ) {
                    val p = tablero.casillas[s]
                    if (hayPieza(p)) {
                        // The piece fills 85 % of its cell.
                        Image(painterResource(dibujoDe(p)), null, Modifier.fillMaxSize(0.85f), contentScale = ContentScale.Fit)
                    }
                    // The target dot is drawn after the piece, so on a capture square it sits on
                    // top of the enemy piece.
                    if (s in marcadas) {
                        Box(Modifier.fillMaxSize(0.3f).background(colores.secondary.copy(alpha = 0.8f), CircleShape))
                    }
                }
            }
        }
    }
}

/** El dibujo de cada pieza: 1–6 blancas, 9–14 negras. */
@DrawableRes
fun dibujoDe(pieza: Int): Int = when (pieza) {
    // White pieces use the bare type codes and black pieces the same type with NEGRO set. The else
    // branch gives the black king for the king with NEGRO and also for any other code not listed.
    PEON -> JR.drawable.ajedrez_peon_blanco
    CABALLO -> JR.drawable.ajedrez_caballo_blanco
    ALFIL -> JR.drawable.ajedrez_alfil_blanco
    TORRE -> JR.drawable.ajedrez_torre_blanco
    DAMA -> JR.drawable.ajedrez_dama_blanco
    REY -> JR.drawable.ajedrez_rey_blanco
    PEON or NEGRO -> JR.drawable.ajedrez_peon_negro
    CABALLO or NEGRO -> JR.drawable.ajedrez_caballo_negro
    ALFIL or NEGRO -> JR.drawable.ajedrez_alfil_negro
    TORRE or NEGRO -> JR.drawable.ajedrez_torre_negro
    DAMA or NEGRO -> JR.drawable.ajedrez_dama_negro
    else -> JR.drawable.ajedrez_rey_negro
}
