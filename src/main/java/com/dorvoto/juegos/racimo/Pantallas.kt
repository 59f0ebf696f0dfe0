/*
 * Draws and drives the screens of a stone-placing game on an oval field: a start menu, a rules
 * page, the play screen and its status banner. TerrenoRacimo draws the state's placed stones as
 * circles around an origin at the oval's centre, and turns touches back into whole field units.
 * PantallaJugarRacimo keeps the candidate spot, passes it to the terrain, checks it against the
 * state and gives a confirmed spot to the match through poner. The candidate is local UI state
 * only; it is cleared after each confirmed placement and whenever the match version changes.
 */
package com.dorvoto.juegos.racimo

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

import com.dorvoto.juegos.diseno.AvisarQueJugoElOtro
import com.dorvoto.juegos.diseno.E
import com.dorvoto.juegos.diseno.LocalExtra
import com.dorvoto.juegos.diseno.PantallaDespierta
import com.dorvoto.juegos.diseno.Pantalla
import com.dorvoto.juegos.diseno.Seccion
import com.dorvoto.juegos.diseno.Tarjeta
import com.dorvoto.juegos.diseno.BotonGrande
import com.dorvoto.juegos.diseno.BotonSuave
import com.dorvoto.juegos.diseno.Aviso
import com.dorvoto.juegos.diseno.Eleccion
import com.dorvoto.juegos.diseno.R
import com.dorvoto.juegos.diseno.Tono
import com.dorvoto.juegos.enlace.CADA_CUANTO_SE_REPITE
import com.dorvoto.juegos.enlace.hayBluetooth

import kotlinx.coroutines.delay

/**
 * Player colours, picked by player index modulo the list size, so an index of 5 wraps to the
 * second colour. The terrain and the banner both use this mapping, so a stone and its owner's name
 * always share a colour.
 */
private val COLORES = listOf(
    Color(0xFFE8A33D),
    Color(0xFF3FBFA8),
    Color(0xFFE05A6B),
    Color(0xFF7C9BF5),
)

/**
 * Draws the field and every placed stone, plus an optional candidate stone (fantasma) in the
 * colour of player deQuien. Stones the candidate would stick to are outlined in red. It reports
 * touches through alMover, and it reports nothing when alMover is null.
 */
@Composable
fun TerrenoRacimo(
    estado: Estado,
    modifier: Modifier = Modifier,
    fantasma: Pair<Int, Int>? = null,
    deQuien: Int = 0,
    alMover: ((Int, Int) -> Unit)? = null,
) {
    val extra = LocalExtra.current

    // Pulses the candidate's halo opacity between 0.85 and 0.35 over 800 ms, reversing each cycle.
    // The draw code halves it, so the halo alpha swings between 0.425 and 0.175.
    val pulso by rememberInfiniteTransition(label = "fantasma").animateFloat(
        initialValue = 0.85f,
        targetValue = 0.35f,
        animationSpec = infiniteRepeatable(tween(800), RepeatMode.Reverse),
        label = "p",
    )

    // With an aspect ratio of 1.25 the box is 0.8 of its width tall, so the oval spans 20 000 by
    // 16 000 units. For example, a width of 1000 px gives a height of 800 px.
    BoxWithConstraints(modifier = modifier.fillMaxWidth().aspectRatio(1.25f)) {
        val d = LocalDensity.current
        val anchoPx = with(d) { maxWidth.toPx() }
        val altoPx = with(d) { maxHeight.toPx() }
        // El ancho del terreno equivale a 20 000 unidades.
        val unidad = anchoPx / 20_000f
        // A stone's drawn radius is RADIO units and the danger zone's radius is PEGA units, both
        // scaled by the same pixels-per-unit factor, so they keep their proportion on any screen
        // width.
        val radioVisual = RADIO * unidad
        val radioFantasma = PEGA * unidad

        // Cluster the candidate would join, from the state's racimoDe. It is recomputed only when
        // the candidate moves or the number of placed stones changes; without a candidate it is an
        // empty list.
        val racimo = remember(fantasma, estado.puestas.size) {
            fantasma?.let { estado.racimoDe(it.first, it.second) }.orEmpty()
        }

        // Tap and drag both report the finger's absolute position converted to units, not the drag
        // delta, so the candidate follows the finger. With no callback there are no gestures, and
        // the terrain is read-only. The sizes are keys too, so a new layout restarts the gestures.
        val gesto = if (alMover != null) {
            Modifier
                .pointerInput(alMover, anchoPx, altoPx) {
                    // A tap becomes field units measured from the centre and truncated toward
                    // zero. With a 1000 px width (0.05 px per unit) and an 800 px height, a tap at
                    // (750, 400) gives (5000, 0).
                    detectTapGestures { punto ->
                        val (x, y) = aUnidades(anchoPx, unidad, altoPx, punto)
                        alMover(x, y)
                    }
                }
                .pointerInput(alMover, anchoPx, altoPx) {
                    // Only the pointer's current position is used, not the drag amount, so a drag
                    // reports a new spot on every move event.
                    detectDragGestures { cambio, _ ->
                        val (x, y) = aUnidades(anchoPx, unidad, altoPx, cambio.position)
                        alMover(x, y)
                    }
                }
        } else Modifier

        Box(
            modifier = Modifier
                .fillMaxSize()
                .then(gesto)
                .drawBehind {
                    // A faint filled oval and then an outlined oval fill the whole box; stones are
                    // drawn over them later in the same pass.
                    drawOval(
                        color = Color.White.copy(alpha = 0.05f),
                        topLeft = Offset.Zero,
                        size = Size(anchoPx, altoPx),
                    )
                    drawOval(
                        color = extra.tenue.copy(alpha = 0.55f),
                        topLeft = Offset.Zero,
                        size = Size(anchoPx, altoPx),
                        style = Stroke(width = 3f),
                    )

                    // Danger zones around every placed stone are shown only while a candidate
                    // exists, and they are drawn before the stones so the stones cover their
                    // centres.
                    if (fantasma != null) {
                        for (p in estado.puestas) {
                            val en = aPantalla(anchoPx, unidad, altoPx, p.x, p.y)
                            drawCircle(Color.White.copy(alpha = 0.07f), radioFantasma, en)
                            drawCircle(Color.White.copy(alpha = 0.18f), radioFantasma, en, style = Stroke(1.2f))
                        }
                    }

                    for (p in estado.puestas) {
                        val centro = aPantalla(anchoPx, unidad, altoPx, p.x, p.y)
                        // Stones in the candidate's cluster get a red outline, 0.22 of the radius
                        // thick, against 0.12 for the others.
                        val enMano = p in racimo
                        drawCircle(COLORES[p.de % COLORES.size], radioVisual, centro)
                        drawCircle(
                            color = if (enMano) Color(0xFFFF6B6B) else Color.White.copy(alpha = 0.3f),
                            radius = radioVisual,
                            center = centro,
                            style = Stroke((if (enMano) 0.22f else 0.12f) * radioVisual),
                        )
                    }
                    // The candidate is drawn last so it stays on top of the placed stones it
                    // overlaps.
                    if (fantasma != null) {
                        val (fx, fy) = fantasma
                        val en = aPantalla(anchoPx, unidad, altoPx, fx, fy)
                        // A spot counts as good only if it is inside the oval and touches no
                        // cluster. Otherwise its outline and pulsing halo turn red, though the
                        // play screen still lets a red but fitting spot be placed.
                        val sirve = estado.cabe(fx, fy) && racimo.isEmpty()
                        drawCircle(COLORES[deQuien % COLORES.size].copy(alpha = 0.85f), radioVisual, en)
                        drawCircle(
                            color = if (sirve) Color.White else Color(0xFFFF6B6B),
                            radius = radioVisual,
                            center = en,
                            style = Stroke(radioVisual * 0.25f),
                        )
                        drawCircle(
                            color = (if (sirve) Color.White else Color(0xFFFF6B6B)).copy(alpha = pulso * 0.5f),
                            radius = radioFantasma,
                            center = en,
                            style = Stroke(2f),
                        )
                    }
                }
        )
    }
}

// Convierte unidades del terreno (origen en el centro del óvalo) a píxeles.
private fun aPantalla(
    ancho: Float,
    unidad: Float,
    alto: Float,
    x: Int,
    y: Int,
): Offset = Offset(ancho / 2f + x * unidad, alto / 2f + y * unidad)

// Convierte un punto en píxeles a unidades del terreno.
internal fun aUnidades(
    ancho: Float,
    unidad: Float,
    alto: Float,
    punto: Offset,
): Pair<Int, Int> =
    Pair(((punto.x - ancho / 2f) / unidad).toInt(), ((punto.y - alto / 2f) / unidad).toInt())

/**
 * Start menu. The player count picked here is passed to alJugarAqui. The Bluetooth room buttons
 * appear only when hayBluetooth() is true; otherwise a notice takes their place.
 */
@Composable
fun PantallaInicioRacimo(
    alVolver: () -> Unit,
    alJugarAqui: (Int) -> Unit,
    alInvitar: () -> Unit,
    alUnirse: () -> Unit,
    alVerReglas: () -> Unit,
) {
    val extra = LocalExtra.current
    // Starts at two players. The choices come from DE_CUANTOS, and the stones-per-player line is
    // recomputed from piedrasPorJugador on each change.
    var jugadores by remember { mutableStateOf(2) }

    Pantalla("Racimo", alVolver = alVolver) {
        Seccion("En este teléfono")
        Tarjeta {
            Column {
                Text(
                    "Varias personas alrededor del mismo aparato. Aquí se puede porque no hay nada escondido: el terreno se ve entero.",
                    color = extra.tenue,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(E.md))
                Text("¿Cuántos jugáis?", color = extra.tenue, style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.height(E.xs))
                Eleccion(DE_CUANTOS, elegida = jugadores, etiqueta = { "$it" }, alElegir = { jugadores = it })
                Spacer(Modifier.height(E.sm))
                Text(
                    "Las 24 piedras se reparten a partes iguales: ${piedrasPorJugador(jugadores)} para cada uno.",
                    color = extra.tenue,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(E.md))
                BotonGrande("Jugar aquí", alPulsar = { alJugarAqui(jugadores) })
            }
        }

        Seccion("Con otros teléfonos, por Bluetooth")
        if (!hayBluetooth()) {
            Aviso("Este teléfono no tiene Bluetooth. Podéis jugar todos en este mismo.", Tono.NORMAL)
        } else {
            Tarjeta {
                Column {
                    Text(
                        "Sin internet y sin servidor. Uno abre la sala y los demás se unen — hasta cuatro.",
                        color = extra.tenue,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(E.md))
                    BotonGrande("Abrir una sala", alPulsar = { alInvitar() })
                    Spacer(Modifier.height(E.sm))
                    BotonSuave("Unirme a una sala", alPulsar = { alUnirse() }, modifier = Modifier.fillMaxWidth())
                }
            }
        }

        Spacer(Modifier.height(E.lg))
        BotonSuave("Cómo se juega", alPulsar = { alVerReglas() }, modifier = Modifier.fillMaxWidth())
    }
}

/**
 * Static rules page: each title and text pair becomes one card, with a note on where the game
 * comes from at the end.
 */
@Composable
fun PantallaReglasRacimo(alVolver: () -> Unit) {
    val extra = LocalExtra.current
    Pantalla("Cómo se juega", alVolver = alVolver) {
        listOf(
            "Suelta tus piedras" to
                "Las 24 piedras se reparten. Gana el primero que se queda sin ninguna en la mano.",
            "Una por turno, dentro del óvalo" to
                "Donde quieras. Arrastra hasta el sitio y confirma.",
            "🚨 Pero sin acercarte" to
                "Si tu piedra queda demasiado cerca de otra, se pegan — y se pegan en cadena, arrastrando a todas las que estén unidas.",
            "Y pagas doble" to
                "Te llevas TODAS las del racimo a tu mano, sean de quien sean, y encima pierdes el turno. El que va perdiendo acumula piedras: jugar mal se castiga solo.",
            "El truco está en lo que viene" to
                "Mientras colocas se ven las zonas de peligro. Lo difícil no es esquivarlas hoy: es dejarte sitio para los próximos turnos.",
            "Si el terreno se atasca" to
                "Hay un tope de turnos. Si se llega, gana quien menos piedras tenga en la mano.",
        ).forEach { (titulo, texto) ->
            Spacer(Modifier.height(E.md))
            Tarjeta {
                Column {
                    Text(text = titulo, style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(E.xs))
                    Text(text = texto, color = extra.tenue, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }

        Spacer(Modifier.height(E.lg))
        Text(
            "Inspirado en Kluster, el juego de imanes de Marta y Julio Ferrer. " +
                "Aquí no hay imanes ni pulso: lo que se pone a prueba es la vista.",
            color = extra.tenue,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Play screen. The board accepts input only when partida.puedoJugar() is true. Back opens a leave
 * dialog instead of leaving at once, and the rematch button appears only if alRevancha is given.
 */
@Composable
fun PantallaJugarRacimo(
    partida: PartidaRacimo,
    alSalir: () -> Unit,
    alRevancha: (() -> Unit)? = null,
) {
    val extra = LocalExtra.current

    // Candidate spot in field units, or null when none is chosen. It lives only in this screen and
    // is never sent until confirmed.
    var casilla by remember { mutableStateOf<Pair<Int, Int>?>(null) }
    var dialogo by remember { mutableStateOf(false) }
    val version = partida.version
    val estado = partida.estado
    val miTurno = partida.puedoJugar()

    // Keeps the screen awake, and calls AvisarQueJugoElOtro with whether the match is over
    // Bluetooth.
    PantallaDespierta()
    AvisarQueJugoElOtro(partida.avisosDelOtro, partida.modo == ModoRacimo.BLUETOOTH)
    // Keyed on the flag, so the loop starts when the match asks for resends and is cancelled and
    // restarted whenever the flag changes. The flag is checked again after each wait, so no resend
    // is made once it has been cleared during the delay.
    LaunchedEffect(partida.hayQueRepetir) {
        while (partida.hayQueRepetir) {
            delay(CADA_CUANTO_SE_REPITE)
            if (partida.hayQueRepetir) partida.repetirLoQueFalta()
        }
    }

    // Cada jugada nueva borra la casilla elegida.
    remember(version) {
        // Runs only when version changes, so any move, ours or another player's, drops a stale
        // candidate. The returned 0 is unused.
        casilla = null
        0
    }

    // Same-phone games show the player count; Bluetooth games with more than two players show the
    // room size; a two-player Bluetooth game shows the other phone's name, or a generic label if
    // there is none.
    val subtitulo = when {
        partida.modo == ModoRacimo.MISMO_TELEFONO -> "${partida.jugadores} jugadores en este teléfono"
        partida.jugadores > 2 -> "Sala de ${partida.jugadores}"
        else -> partida.enlace?.nombreDelOtro ?: "Por Bluetooth"
    }

    Pantalla(
        titulo = "Racimo",
        alVolver = { dialogo = true },
        subtitulo = subtitulo,
        desplazable = false,
    ) {
        // The page is built with desplazable = false, and this column scrolls on its own, so the
        // board scrolls together with the controls.
        Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            Cartel(partida)
            Spacer(Modifier.height(E.sm))

            TerrenoRacimo(
                estado = estado,
                fantasma = casilla,
                deQuien = estado.turno,
                alMover = if (miTurno) { x, y -> casilla = x to y } else null,
            )
            Spacer(Modifier.height(E.md))

            if (!partida.terminada) {
                val sitio = casilla
                // A spot can fit (cabe) and still not be clear (esLimpia). Fitting enables the
                // button; not being clear only changes its label, so placing into a cluster is
                // allowed on purpose.
                val cabe = sitio != null && estado.cabe(sitio.first, sitio.second)
                val libre = sitio != null && estado.esLimpia(sitio.first, sitio.second)

                // Order matters: turn first, then a missing spot, then the oval, then the cluster.
                // So when it is not our turn the label ignores any leftover spot.
                val veredicto = when {
                    !miTurno -> "No es tu turno"
                    sitio == null -> "Toca el terreno para colocar"
                    !cabe -> "Ahí no cabe: está fuera del óvalo"
                    !libre -> "Ahí se pegaría — ponla igual"
                    else -> "Poner aquí"
                }

                // Enabled only on our turn with a spot inside the oval. The spot read when
                // composing is the one placed, and the candidate is cleared right after so the old
                // spot is not shown as a new candidate.
                BotonGrande(
                    texto = veredicto,
                    activo = miTurno && cabe,
                    alPulsar = {
                        if (sitio != null) {
                            partida.poner(sitio.first, sitio.second)
                            casilla = null
                        }
                    },
                )
                if (casilla != null) {
                    Spacer(Modifier.height(E.sm))
                    BotonSuave("Quitar", alPulsar = { casilla = null }, modifier = Modifier.fillMaxWidth())
                }
            }

            // Shown while the last move formed a cluster, with its stone count, and hidden once
            // the match ends.
            if (estado.ultimoRacimo.isNotEmpty() && !partida.terminada) {
                Spacer(Modifier.height(E.md))
                Aviso(
                    "Se pegaron ${estado.ultimoRacimo.size} piedras y se las llevó quien las juntó.",
                    Tono.NORMAL,
                )
            }
            if (partida.hayQueRepetir) {
                Spacer(Modifier.height(E.md))
                // Shows the resend attempt count from the match while the resend loop above is
                // running.
                Aviso("Reenviando la jugada… (${partida.vecesRepetido})", Tono.NORMAL)
            }
            if (partida.cableCaido) {
                Spacer(Modifier.height(E.md))
                Aviso("Se perdió la conexión. Nadie gana por esto.", Tono.MAL)
            }
            if (partida.descuadre) {
                Spacer(Modifier.height(E.md))
                Aviso("Los teléfonos dejaron de coincidir. Mejor empezar otra.", Tono.MAL)
            }

            // When the match is over the place button is gone; only rematch (if given) and exit
            // remain.
            if (partida.terminada) {
                Spacer(Modifier.height(E.lg))
                if (alRevancha != null) {
                    BotonGrande("Otra", alPulsar = { alRevancha() })
                    Spacer(Modifier.height(E.sm))
                }
                BotonSuave("Salir", alPulsar = { alSalir() }, modifier = Modifier.fillMaxWidth())
            }

            // Extra space at the bottom so the last button can scroll clear of the screen edge.
            Spacer(Modifier.height(E.xxl))
        }
    }

    // On confirm, the match counts as surrendered only if it is still going; a finished match just
    // exits. The dialog's wording follows the same rule.
    if (dialogo) {
        AlertDialog(
            onDismissRequest = { dialogo = false },
            title = { Text(if (partida.terminada) "Salir" else "¿Dejar la partida?") },
            text = {
                Text(
                    if (partida.terminada) "Vuelves a la lista de juegos."
                    else "La partida se da por perdida.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    dialogo = false
                    if (!partida.terminada) partida.rendirse()
                    alSalir()
                }) { Text("Salir") }
            },
            dismissButton = {
                TextButton(onClick = { dialogo = false }) { Text("Cancelar") }
            },
        )
    }
}

/**
 * Status banner: the match message, the other player's last action, a stone count for each player
 * and a warning near the turn limit. Its tint is green-ish extra.bien when finished, primary on
 * our turn, and outline otherwise.
 */
@Composable
private fun Cartel(partida: PartidaRacimo) {
    val extra = LocalExtra.current
    val forma = RoundedCornerShape(R.medio)
    val color =
        when {
            partida.terminada -> extra.bien
            partida.puedoJugar() -> MaterialTheme.colorScheme.primary
            else -> MaterialTheme.colorScheme.outline
        }

    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(color.copy(alpha = 0.13f), forma)
                .border(1.dp, color.copy(alpha = 0.4f), forma)
                .padding(E.md),
        contentAlignment = Alignment.TopStart,
    ) {
        Column {
            // A blank message is shown as a dash, so the banner keeps its height.
            Text(
                text = partida.aviso.ifBlank { "—" },
                color = color,
                style = MaterialTheme.typography.titleLarge,
            )
            if (partida.loQueHizoElOtro.isNotBlank() && !partida.terminada) {
                Text(partida.loQueHizoElOtro, color = extra.tenue, style = MaterialTheme.typography.bodyMedium)
            }
            Spacer(Modifier.height(E.sm))
            val total = partida.jugadores
            // Players sit two per row. With three players there are (3 + 1) / 2 = 2 rows, and in
            // the second row index 3 is past the end, so a weighted spacer keeps player 2 at half
            // width.
            for (fila in 0 until (total + 1) / 2) {
                if (fila > 0) Spacer(Modifier.height(E.xs))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    for (columna in 0 until 2) {
                        val jugador = fila * 2 + columna
                        if (jugador >= total) Spacer(Modifier.weight(1f))
                        else {
                            Column(modifier = Modifier.weight(1f)) {
                                // On a shared phone every player gets a name from nombreDe; over
                                // Bluetooth our own slot, yoSoy, reads "Tú".
                                val quien = if (partida.modo == ModoRacimo.MISMO_TELEFONO) partida.nombreDe(jugador)
                                else if (jugador == partida.yoSoy) "Tú" else partida.nombreDe(jugador)
                                Text(
                                    text = quien,
                                    color = COLORES[jugador % COLORES.size],
                                    style = MaterialTheme.typography.labelMedium,
                                    maxLines = 1,
                                )
                                // A player who left shows "Se fue" in place of a stone count.
                                Text(
                                    text = if (partida.estado.retirados[jugador]) "Se fue"
                                    else "${partida.estado.enMano[jugador]} en la mano",
                                    style = MaterialTheme.typography.titleMedium,
                                )
                            }
                        }
                    }
                }
            }
            val queQuedan = partida.estado.turnosQueQuedan()
            // The warning shows only with 1 to 12 turns left while the match is still running, so
            // it is hidden at zero and when many turns remain.
            if (queQuedan in 1 until 13 && !partida.terminada) {
                Spacer(Modifier.height(E.xs))
                Text(
                    "Quedan $queQuedan turnos. Si se acaban, gana quien menos tenga.",
                    color = extra.tenue,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
