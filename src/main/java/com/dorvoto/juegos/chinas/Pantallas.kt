/*
 * Draws a star-shaped hex board and the screens for one game on it: a start screen, a rules screen
 * and the play screen. TableroEstrella turns each hole's grid coordinates into a pixel centre. It
 * paints the holes, the goals, the pieces and the highlights, and reports a tap as the index of
 * the nearest hole. Pinch zoom and pan run inside the board, and BotonesDeZoom steps the same zoom
 * value within the same limits. PantallaJugarChinas keeps the selected piece and the targeted
 * move, takes the legal targets from the state, and sends the move to the match only when the
 * button is pressed. A change of the match's version clears the selection.
 */
package com.dorvoto.juegos.chinas

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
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
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.dorvoto.juegos.diseno.AvisarQueJugoElOtro
import com.dorvoto.juegos.diseno.E
import com.dorvoto.juegos.diseno.LocalExtra
import com.dorvoto.juegos.diseno.PantallaDespierta
import com.dorvoto.juegos.diseno.R
import com.dorvoto.juegos.diseno.Tono
import com.dorvoto.juegos.diseno.Aviso
import com.dorvoto.juegos.diseno.BotonGrande
import com.dorvoto.juegos.diseno.BotonSuave
import com.dorvoto.juegos.diseno.Eleccion
import com.dorvoto.juegos.diseno.Pantalla
import com.dorvoto.juegos.diseno.Seccion
import com.dorvoto.juegos.diseno.Tarjeta
import com.dorvoto.juegos.enlace.CADA_CUANTO_SE_REPITE
import com.dorvoto.juegos.enlace.hayBluetooth

import kotlinx.coroutines.delay
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Bounds shared by the pinch gesture and the zoom buttons, so the two always agree on the allowed
 * range.
 */
internal const val ZOOM_MINIMO = 1.0f
internal const val ZOOM_MAXIMO = 3.0f

// Un color por jugador, hasta seis.
private val COLORES = listOf(
    Color(0xFFE8A33D), Color(0xFF3FBFA8), Color(0xFFE05A6B),
    Color(0xFF7C9BF5), Color(0xFFB07BD9), Color(0xFF8FCF52),
)

/**
 * Pure view of a board state. elegida is the index of a hole to ring, destinos are moves whose end
 * holes get dots, apuntada is the move whose path is drawn, and ultima pulses. Zoom is owned by
 * the caller. A null alCambiarZoom turns off pinch and pan, and a null alTocar turns off taps;
 * otherwise a tap reports a hole index.
 */
@Composable
fun TableroEstrella(
    estado: Estado,
    modifier: Modifier = Modifier,
    elegida: Int? = null,
    destinos: List<Jugada> = emptyList(),
    apuntada: Jugada? = null,
    ultima: Jugada? = null,
    zoom: Float = 1f,
    alCambiarZoom: ((Float) -> Unit)? = null,
    alTocar: ((Int) -> Unit)? = null,
) {
    val extra = LocalExtra.current
    val tablero = estado.estrella

    // Converts the skewed grid to cartesian: x + y/2 across and y·√3/2 up, which puts every
    // neighbour exactly one unit away. For example (1,0) maps to (1,0) and (0,1) maps to
    // (0.5,0.866), both at distance 1 from the origin.
    val mediaRaiz3 = sqrt(3f) / 2f
    val puntos = tablero.huecos.map { (it.x + it.y / 2f) to (it.y * mediaRaiz3) }
    val minX = puntos.minOf { it.first }
    val maxX = puntos.maxOf { it.first }
    val minY = puntos.minOf { it.second }
    val maxY = puntos.maxOf { it.second }
    // The extra unit leaves half a spacing on every side, so edge holes are drawn whole. The ratio
    // fixes the height from the width through aspectRatio.
    val anchoRel = maxX - minX + 1f
    val altoRel = maxY - minY + 1f
    val proporcion = anchoRel / altoRel

    BoxWithConstraints(
        modifier
            .fillMaxWidth()
            .aspectRatio(proporcion)
            .clipToBounds()
    ) {
        val densidad = LocalDensity.current
        val anchoPx = with(densidad) { maxWidth.toPx() }
        val altoPx = with(densidad) { maxHeight.toPx() }
        // lado is pixels per grid unit, taken from the tighter axis so the board always fits. The
        // margins centre whatever is left over.
        val lado = min(anchoPx / anchoRel, altoPx / altoRel)
        // At 0.42 of the spacing, two neighbouring holes of radius 0.42 leave a gap of 0.16·lado
        // between them.
        val radio = lado * 0.42f
        val margenX = (anchoPx - anchoRel * lado) / 2f
        val margenY = (altoPx - altoRel * lado) / 2f

        // Centro en pantalla del hueco i; la y crece hacia abajo.
        fun sitio(i: Int): Offset {
            // maxY - y flips the axis so larger grid y is drawn higher. The hole at (minX, maxY)
            // lands half a spacing in from the top-left corner.
            val (x, y) = puntos[i]
            return Offset(margenX + (x - minX + 0.5f) * lado,
                          margenY + (maxY - y + 0.5f) * lado)
        }

        // Desplazamiento del tablero ampliado; al volver a 1 se centra.
        var despX by remember { mutableStateOf(0f) }
        // The 1.001 tolerance absorbs float error from repeated multiplications. At zoom 1 the pan
        // limits are zero anyway.
        var despY by remember { mutableStateOf(0f) }
        if (zoom <= 1.001f) { despX = 0f; despY = 0f }

        // Cuánto puede desplazarse el tablero ampliado sin dejar ver su borde.
        val limiteX = anchoPx * (zoom - 1f) / 2f
        val limiteY = altoPx * (zoom - 1f) / 2f

        // El zoom vivo: lo lee el gesto, que sigue en marcha entre composiciones.
        val zoomVivo = remember { mutableStateOf(zoom) }.apply { value = zoom }

        val transicion = rememberInfiniteTransition(label = "ultima")
        // Alpha swings from 0.95 down to 0.35 over 900 ms and back, forever. The last move's marks
        // use it.
        val brillo by transicion.animateFloat(0.95f, 0.35f, infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "brillo")

        // La caja de fuera recoge el gesto de zoom; la de dentro escala, recibe los toques y pinta.
        Box(
            Modifier
                .fillMaxSize()
                .then(if (alCambiarZoom != null) Modifier.pointerInput(anchoPx, altoPx) {
                    // Each event's zoom builds on the live zoom and is clamped to 1..3; the pan is
                    // only applied while zoomed in, within that zoom's limits.
                    detectTransformGestures { _, paso, cambio, _ ->
                        val z = (zoomVivo.value * cambio).coerceIn(ZOOM_MINIMO, ZOOM_MAXIMO)
                        // Written straight away so the next event of the same gesture multiplies
                        // from this value, without waiting for a recomposition.
                        zoomVivo.value = z
                        alCambiarZoom(z)
                        // Limits are recomputed from the new z rather than from limiteX, which
                        // still reflects the zoom of the last composition.
                        if (z > 1.001f) {
                            val topeX = anchoPx * (z - 1f) / 2f
                            val topeY = altoPx * (z - 1f) / 2f
                            despX = (despX + paso.x).coerceIn(-topeX, topeX)
                            despY = (despY + paso.y).coerceIn(-topeY, topeY)
                        }
                    }
                } else Modifier)
        ) {
            // Clamped again at draw time because zooming out with the buttons shrinks the limits
            // without touching despX. For example, a 1000 px pan at zoom 3 shows as 500 px once
            // zoom drops to 2 on a 1000 px board.
            val dx = despX.coerceIn(-limiteX, limiteX)
            val dy = despY.coerceIn(-limiteY, limiteY)

            // Inner layer: everything inside is scaled and shifted together, so drawing and hit
            // tests use one coordinate system.
            Box(
                Modifier
                    .fillMaxSize()
                    .graphicsLayer(scaleX = zoom, scaleY = zoom, translationX = dx, translationY = dy)
                    .then(if (alTocar != null) Modifier.pointerInput(alTocar, estado.turno, anchoPx, altoPx) {
                        // The sizes are keys, so a new layout restarts taps with its sitio. Tap
                        // positions arrive in the layer's unscaled coordinates, so they can be
                        // compared with sitio directly even while zoomed.
                        detectTapGestures { p ->
                            val lejos = lado * 0.5f
                            // Finds the hole with the closest centre by squared distance. The hole
                            // counts only within half a spacing, so taps between holes or off the
                            // board do nothing. The result is null only for a board with no holes.
                            val cerca = tablero.huecos.indices.minByOrNull { (sitio(it) - p).getDistanceSquared() }
                            if (cerca != null) {
                                if ((sitio(cerca) - p).getDistance() <= lejos) alTocar(cerca)
                            }
                        }
                    } else Modifier)
                    .drawBehind {
                        // Casas: el color apagado marca la meta de cada jugador.
                        for (i in tablero.huecos.indices) {
                            // metaDe holds each player's goal point by player index. indexOf
                            // yields the player whose goal contains this hole, or -1 for a hole in
                            // no goal, which gets a faint white fill.
                            val meta = estado.metaDe.indexOf(estado.puntaDe(i))
                            drawCircle(if (meta >= 0) COLORES[meta].copy(alpha = 0.2f) else Color.White.copy(alpha = 0.06f),
                                       radio, sitio(i))
                            // Outline drawn on every hole, goal or not.
                            drawCircle(Color.White.copy(alpha = 0.1f), radio, sitio(i), style = Stroke(1.5f))
                        }

                        // El camino de la jugada apuntada.
                        apuntada?.let { j ->
                            for (i in 0 until j.camino.size - 1)
                                // camino lists holes from start to end, so a single step (size 2)
                                // draws one segment. It is drawn before the pieces so they cover
                                // the line ends.
                                drawLine(Color.White.copy(alpha = 0.85f), sitio(j.camino[i]), sitio(j.camino[i + 1]), radio * 0.3f)
                        }

                        for (i in tablero.huecos.indices) {
                            // de gives the owning player of each hole. A negative value means the
                            // hole is empty and gets no piece.
                            val quien = estado.de[i]
                            if (quien < 0) continue
                            drawCircle(COLORES[quien], radio * 0.86f, sitio(i))
                            drawCircle(Color.White.copy(alpha = 0.3f), radio * 0.86f, sitio(i), style = Stroke(radio * 0.12f))
                        }

                        // A dónde puede ir la ficha elegida.
                        for (j in destinos) drawCircle(Color.White.copy(alpha = 0.55f), radio * 0.42f, sitio(j.hasta))

                        // Ring slightly larger than a hole, drawn after the pieces so it stays
                        // visible over the selected one.
                        elegida?.let { drawCircle(Color.White, radio * 1.05f, sitio(it), style = Stroke(0.18f * radio)) }

                        // La última jugada, con un brillo que late.
                        ultima?.let { j ->
                            drawCircle(Color.White.copy(alpha = brillo), radio * 1.05f, sitio(j.hasta), style = Stroke(0.16f * radio))
                            // The origin of the last move gets a small dot at half the pulse
                            // strength, under the ring at its end.
                            drawCircle(Color.White.copy(alpha = brillo * 0.5f), radio * 0.5f, sitio(j.desde))
                        }
                    }
            )
        }
    }
}

/**
 * Each press moves zoom by 0.5, clamped to the bounds. From 2.8, "+" gives 3.0 and then disables
 * itself. The 0.01 tolerance stops float drift from leaving a button enabled at a bound. The label
 * uses String.format with the default locale, so the decimal separator follows the device.
 */
@Composable
fun BotonesDeZoom(zoom: Float, alCambiar: (Float) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        BotonSuave("−", Modifier.width(64.dp), activo = zoom > ZOOM_MINIMO + 0.01f) {
            alCambiar((zoom - 0.5f).coerceAtLeast(ZOOM_MINIMO))
        }
        Spacer(Modifier.width(E.sm))
        Text(
            text = if (zoom <= ZOOM_MINIMO + 0.01f) "Tablero entero" else "×%.1f".format(zoom),
            modifier = Modifier.weight(1f),
            color = LocalExtra.current.tenue, textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelLarge
        )
        Spacer(Modifier.width(E.sm))
        BotonSuave("+", Modifier.width(64.dp), activo = zoom < ZOOM_MAXIMO - 0.01f) {
            alCambiar((zoom + 0.5f).coerceAtMost(ZOOM_MAXIMO))
        }
    }
}

// --------------------------------------------------------------------------------------------------------------------------------------
// INICIO
// --------------------------------------------------------------------------------------------------------------------------------------

@Composable
fun PantallaInicioChinas(
    alVolver: () -> Unit,
    alJugarAqui: (Int) -> Unit,
    alInvitar: () -> Unit,
    alUnirse: () -> Unit,
    alVerReglas: () -> Unit,
) {
    val extra = LocalExtra.current
    // Starts at 2 and changes only through the choice of DE_CUANTOS. It is passed unchanged to
    // alJugarAqui.
    var jugadores by remember { mutableStateOf(2) }

    Pantalla("Damas chinas", alVolver) {

        Seccion("En este teléfono")
        Tarjeta {
            Column {
                Text("Varias personas alrededor del mismo aparato. Aquí se puede porque no hay nada escondido: el tablero se ve entero.",
                     color = extra.tenue, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(E.md))
                Text("¿Cuántos jugáis?", color = extra.tenue, style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.height(E.xs))
                Eleccion(DE_CUANTOS, jugadores, { it.toString() }) { jugadores = it }
                Spacer(Modifier.height(E.sm))
                // Only 3 and 6 get their own explanation; every other count shares the generic
                // text.
                Text(
                    when (jugadores) {
                        3 -> "De tres, cada uno sale de una punta alterna y las tres metas empiezan vacías. Es la variante más limpia."
                        6 -> "De seis, las seis puntas ocupadas. El centro se atasca y las cadenas de saltos son enormes."
                        else -> "Cada uno lleva sus diez fichas a la punta de enfrente."
                    },
                    color = extra.tenue, style = MaterialTheme.typography.bodyMedium
                )
                Spacer(Modifier.height(E.md))
                BotonGrande("Jugar aquí", alPulsar = { alJugarAqui(jugadores) })
            }
        }

        Seccion("Con otros teléfonos, por Bluetooth")
        // Without Bluetooth, the room buttons are replaced by a notice. Otherwise the invite and
        // join presses are only forwarded to the callbacks.
        if (!hayBluetooth()) {
            Aviso("Este teléfono no tiene Bluetooth. Podéis jugar todos en este mismo.", Tono.NORMAL)
        } else {
            Tarjeta {
                Column {
                    Text("Sin internet y sin servidor. Uno abre la sala y los demás se unen — hasta seis. Cuando estéis todos listos, el que abrió da la salida.",
                         color = extra.tenue, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(E.md))
                    BotonGrande("Abrir una sala", alPulsar = { alInvitar() })
                    Spacer(Modifier.height(E.sm))
                    BotonSuave("Unirme a una sala", Modifier.fillMaxWidth(), alPulsar = { alUnirse() })
                }
            }
        }

        Spacer(Modifier.height(E.lg))
        BotonSuave("Cómo se juega", Modifier.fillMaxWidth(), alPulsar = { alVerReglas() })
    }
}

@Composable
fun PantallaReglasChinas(alVolver: () -> Unit) {
    val extra = LocalExtra.current
    Pantalla("Cómo se juega", alVolver) {
        // Fixed title–text pairs, rendered as one card each in list order.
        for ((titulo, texto) in listOf(
            "Es una carrera" to
                "Lleva tus diez fichas a la punta de enfrente. El primero que la llena entera, gana. No se come a nadie y no se elimina a nadie.",
            "Un paso" to
                "A un hueco vecino que esté vacío, en cualquiera de las seis direcciones.",
            "O un salto" to
                "Por encima de una ficha pegada —tuya o suya, da igual— cayendo justo detrás. La ficha saltada NO se come: se queda donde está.",
            "Y ahí está la gracia" to
                "Un salto puede llevar a otro, y a otro, cambiando de dirección. Una buena cadena cruza medio tablero de una sola jugada.",
            "Lo que no se puede" to
                "Mezclar: o das un paso, o saltas. Y no puedes dejar una ficha aparcada en la casa de otro — si no, bastaría con eso para que el otro no ganara nunca.",
        )) {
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
        Text("Ni son damas ni son chinas: se inventó en Alemania en 1892.",
             color = extra.tenue, style = MaterialTheme.typography.bodyMedium)
    }
}

// --------------------------------------------------------------------------------------------------------------------------------------
// PARTIDA
// --------------------------------------------------------------------------------------------------------------------------------------

@Composable
fun PantallaJugarChinas(partida: PartidaChinas, alSalir: () -> Unit, alRevancha: (() -> Unit)? = null) {
    val extra = LocalExtra.current
    val colores = MaterialTheme.colorScheme

    // Selection state: elegida is the hole of the chosen piece, and apuntada is the move targeted
    // among that piece's legal moves.
    var elegida by remember { mutableStateOf<Int?>(null) }
    var apuntada by remember { mutableStateOf<Jugada?>(null) }
    // The back action sets this flag instead of leaving, so the dialog at the end of the screen
    // gets the last word.
    var preguntarSiSale by remember { mutableStateOf(false) }

    PantallaDespierta()
    // Notices about the other side's moves are active only in Bluetooth mode.
    AvisarQueJugoElOtro(partida.avisosDelOtro, activo = partida.modo == ModoChinas.BLUETOOTH)

    // Mientras quede algo pendiente, se vuelve a mandar cada dos segundos y medio.
    LaunchedEffect(partida.hayQueRepetir) {
        // The effect restarts whenever hayQueRepetir flips. The flag is checked again after each
        // delay because it may have cleared while waiting.
        while (partida.hayQueRepetir) { delay(CADA_CUANTO_SE_REPITE); if (partida.hayQueRepetir) partida.repetirLoQueFalta() }
    }

    // Zoom lives here so the board gesture and the buttons below both read and write the same
    // value.
    var zoom by remember { mutableStateOf(1f) }

    val version = partida.version
    val estado = partida.estado
    val miTurno = partida.puedoJugar()
    // Recomputed only when the state version, the selection or the turn changes. The list is empty
    // when it is not this player's turn or nothing is selected.
    val destinos = remember(version, elegida, miTurno) { if (miTurno) elegida?.let { estado.jugadasBuenasDe(it) } ?: emptyList() else emptyList() }
    // Runs its block during composition each time version changes, clearing any selection from
    // before the move. The returned 0 is not used.
    remember(version) { elegida = null; apuntada = null; 0 }

    // Subtitle: local games show the player count, Bluetooth rooms above two show the room size,
    // and a two-player link shows the other's name or a fallback.
    val rival = if (partida.modo == ModoChinas.MISMO_TELEFONO) "${partida.jugadores} jugadores en este teléfono"
                else if (partida.jugadores > 2) "Sala de ${partida.jugadores}" else partida.enlace?.nombreDelOtro ?: "Por Bluetooth"

    Pantalla(
        "Damas chinas",
        { preguntarSiSale = true },
        rival,
        false,
    ) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {

            Cartel(partida)

            Spacer(Modifier.height(E.sm))

            // alTocar is null when it isn't this player's turn, so the board ignores taps entirely
            // then.
            TableroEstrella(
                estado = estado,
                elegida = elegida,
                destinos = destinos,
                apuntada = apuntada,
                ultima = partida.ultima,
                zoom = zoom,
                alCambiarZoom = { zoom = it },
                alTocar = if (!miTurno) null else { hueco ->
                    // Si varias jugadas llegan al mismo hueco, se apunta la más corta.
                    val llegan = destinos.filter { it.hasta == hueco }
                    // A tap on a legal target aims that move. A tap on one of the mover's own
                    // pieces selects it, or deselects it if it was already chosen, because takeIf
                    // yields null. Any other tap clears both.
                    if (llegan.isNotEmpty()) apuntada = llegan.minByOrNull { it.camino.size }
                    else if (estado.de[hueco] == estado.turno) { elegida = hueco.takeIf { it != elegida }; apuntada = null }
                    else { elegida = null; apuntada = null }
                }
            )

            Spacer(Modifier.height(E.sm))
            BotonesDeZoom(zoom) { zoom = it }
            Spacer(Modifier.height(E.md))

            if (!partida.terminada) {
                // Se elige con toques y se confirma con el botón.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Checked in order, so the label always names the next missing step. A
                    // targeted path of 4 holes reads "Saltar 3 veces".
                    val nombre = when {
                        !miTurno -> "No es tu turno"
                        elegida == null -> "Toca una de tus fichas"
                        apuntada == null -> "Toca a dónde llevarla"
                        apuntada!!.camino.size > 2 -> "Saltar ${apuntada!!.camino.size - 1} veces"
                        else -> "Mover"
                    }
                    // Enabled only with a targeted move on this player's turn. The selection is
                    // cleared only if jugar returns true; otherwise it stays for another try.
                    BotonGrande(nombre, Modifier.weight(1f), activo = miTurno && apuntada != null,
                                alPulsar = { apuntada?.let { if (partida.jugar(it)) { elegida = null; apuntada = null } } })
                }
            }

            // Both notices can show together, and they appear whether or not the game has ended.
            if (partida.cableCaido) { Spacer(Modifier.height(E.md)); Aviso("Se perdió la conexión. Nadie gana por esto.", Tono.MAL) }
            if (partida.descuadre) { Spacer(Modifier.height(E.md)); Aviso("Los dos teléfonos dejaron de coincidir. Mejor empezar otra.", Tono.MAL) }

            if (partida.terminada) {
                Spacer(Modifier.height(E.lg))
                // The rematch button appears only when a rematch callback was supplied.
                if (alRevancha != null) {
                    BotonGrande("Otra", alPulsar = { alRevancha() }); Spacer(Modifier.height(E.sm))
                }
                BotonSuave("Salir", Modifier.fillMaxWidth(), alPulsar = { alSalir() })
            }

            Spacer(Modifier.height(E.xxl))
        }
    }

    // Confirming surrenders only a game still in progress, then always calls alSalir. Dismissing
    // just closes the dialog.
    if (preguntarSiSale) {
        AlertDialog(
            onDismissRequest = { preguntarSiSale = false },
            title = { Text(if (partida.terminada) "Salir" else "¿Dejar la partida?") },
            text = { Text(if (partida.terminada) "Vuelves a la lista de juegos." else "La partida se da por perdida.") },
            confirmButton = { TextButton(onClick = { preguntarSiSale = false; if (!partida.terminada) partida.rendirse(); alSalir() }) { Text("Salir") } },
            dismissButton = { TextButton(onClick = { preguntarSiSale = false }) { Text("Seguir") } },
        )
    }
}

@Composable
private fun Cartel(partida: PartidaChinas) {
    val extra = LocalExtra.current
    val colores = MaterialTheme.colorScheme
    val forma = RoundedCornerShape(R.medio)
    // Colour by situation: finished takes priority over this player's turn, and every other case
    // uses the outline colour.
    val tono = when {
        partida.terminada -> extra.bien
        partida.puedoJugar() -> colores.primary
        else -> colores.outline
    }
    Box(Modifier.fillMaxWidth()
        .background(tono.copy(alpha = 0.13f), forma)
        .border(1.dp, tono.copy(alpha = 0.4f), forma)
        .padding(E.md)
    ) {
        Column {
            // A blank notice shows a dash so the card never collapses to an empty line.
            Text(partida.aviso.ifBlank { "—" }, color = tono, style = MaterialTheme.typography.titleLarge)
            // The other side's last action shows only while the game is running.
            if (partida.loQueHizoElOtro.isNotBlank() && !partida.terminada)
                Text(partida.loQueHizoElOtro, color = extra.tenue, style = MaterialTheme.typography.bodyMedium)

            Spacer(Modifier.height(E.sm))
            // Tres jugadores por fila.
            val n = partida.jugadores
            // Rows are rounded up: 5 players give (5+2)/3 = 2 rows. In the second row, slot k=2
            // would be player 5, so it becomes an empty weighted spacer that keeps the columns the
            // same width.
            for (r in 0 until (n + 2) / 3) {
                if (r > 0) Spacer(Modifier.height(E.xs))
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    for (k in 0 until 3) {
                        val i = r * 3 + k; if (i >= n) { Spacer(Modifier.weight(1f)); continue }
                        Column(Modifier.weight(1f)) {
                            // Local games number the players from 1. Otherwise this device's
                            // player is "Tú" and the others use their names from the match.
                            val nombre = if (partida.modo == ModoChinas.MISMO_TELEFONO) "Jugador ${i + 1}"
                                         else if (i == partida.yoSoy) "Tú" else partida.nombreDe(i)
                            Text(nombre, color = COLORES[i], style = MaterialTheme.typography.labelMedium, maxLines = 1)
                            // A player who has left shows "Se fue"; otherwise the count shows
                            // pieces already home over that player's total pieces.
                            Text(if (partida.estado.retirados[i]) "Se fue" else "${partida.estado.enCasa(i)}/${partida.estado.cuantasFichas(i)}",
                                 style = MaterialTheme.typography.titleMedium)
                        }
                    }
                }
            }
        }
    }
}
