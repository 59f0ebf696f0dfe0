package com.dorvoto.juegos.ajedrez

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dorvoto.juegos.diseno.Aviso
import com.dorvoto.juegos.diseno.BotonGrande
import com.dorvoto.juegos.diseno.BotonSuave
import com.dorvoto.juegos.diseno.ColoresExtra
import com.dorvoto.juegos.diseno.E
import com.dorvoto.juegos.diseno.Tarjeta
import com.dorvoto.juegos.diseno.Tono

@Composable
fun PantallaJugarAjedrez(
    ajedrez: PartidaAjedrez,
    alOtra: (() -> Unit)?,
    alSalir: () -> Unit,
) {
    val colores = MaterialTheme.colorScheme
    val extra = ColoresExtra.actual
    val tablero = ajedrez.tablero
    // El tablero se gira para quien juega con negras
    val volteado = ajedrez.soy == 1
    // Black (1) is drawn at the bottom only when this phone plays black; a spectator keeps white
    // at the bottom.
    val colorAbajo = if (ajedrez.soy == 1) 1 else 0
    val puntosAbajo = ajedrez.ventaja(colorAbajo)
    val puntosArriba = ajedrez.ventaja(1 - colorAbajo)
    // Moves are allowed only while the game is running and either nobody owns a side (soy null,
    // both play on one phone) or it is this player's turn.
    val puedoTocar = !ajedrez.terminada && (ajedrez.soy == null || ajedrez.soy == ajedrez.turno)
    var seleccionada by remember { mutableStateOf<Int?>(null) }
    var destinos by remember { mutableStateOf<List<Int>>(emptyList()) }
    // The selection survives a lost turn, but the marks are hidden as soon as this side may not
    // move, so stale targets are never drawn.
    val posibles = if (puedoTocar) destinos else emptyList()
    Surface {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            Cartel(ajedrez)
            Spacer(Modifier.height(E.sm))
            Comidas(ajedrez, puntosArriba, false)
            Spacer(Modifier.height(E.xs))
            TableroAjedrez(
                tablero,
                volteado = volteado,
                seleccionada = seleccionada,
                marcadas = posibles,
                ultima = ajedrez.ultima,
                alTocar = if (puedoTocar) { celda: Int ->
                    val desde = seleccionada
                    // A tap on a highlighted target plays the move from the selected square; any
                    // other tap, including the same square again, reselects and recomputes targets
                    // from that square.
                    if (desde != null && celda in destinos) {
                        ajedrez.jugar(desde, celda)
                        seleccionada = null
                        destinos = emptyList()
                    } else {
                        seleccionada = celda
                        // Targets come from jugadasDesde for whatever square was tapped, so an
                        // empty list just leaves nothing to play from there.
                        destinos = tablero.jugadasDesde(celda)
                    }
                } else null,
            )
            Spacer(Modifier.height(E.xs))
            Comidas(ajedrez, puntosAbajo, true)
            // Both warnings can appear together; the game stays playable or finishable on screen
            // either way.
            if (ajedrez.cableCaido) {
                Spacer(Modifier.height(E.md))
                Aviso("Se perdió la conexión. La partida queda como está: nadie gana por esto.", Tono.MAL)
            }
            if (ajedrez.descuadre) {
                Spacer(Modifier.height(E.md))
                Aviso("Los dos teléfonos dejaron de coincidir. Mejor empezar otra.", Tono.MAL)
            }
            if (ajedrez.terminada) {
                Spacer(Modifier.height(E.lg))
                // A null alOtra means no rematch is offered, leaving only Salir.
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
                    if (ajedrez.registro.isEmpty()) {
                        Text("Todavía no ha jugado nadie.", color = extra.tenue,
                            style = MaterialTheme.typography.bodyMedium)
                    }
                    // Las 25 jugadas más recientes, primero la última
                    ajedrez.registro.reversed().take(25).forEach { apunte ->
                        Row(Modifier.padding(vertical = 2.dp)) {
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

@Composable
private fun Cartel(ajedrez: PartidaAjedrez) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .semantics(true) { liveRegion = LiveRegionMode.Polite }
            .padding(E.md),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Order matters: a finished game shows its outcome before any turn text, and the no-owner
        // case is checked before comparing turn with soy.
        val texto = when {
            ajedrez.terminada -> ajedrez.desenlace
            ajedrez.soy == null -> "Turno de ${if (ajedrez.turno == 0) "blancas" else "negras"}"
            ajedrez.turno == ajedrez.soy -> "Tu turno"
            else -> "Juega ${ajedrez.rivalNombre ?: "el rival"}…"
        }
        Text(texto, color = ColoresExtra.actual.base,
            style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
    }
}

/** Piezas comidas, con su marcador. */
@Composable
private fun Comidas(ajedrez: PartidaAjedrez, puntos: Int, abajo: Boolean) {
    val extra = ColoresExtra.actual
    // The lower row uses the viewer's colour, 1 for black and 0 otherwise, so a spectator (soy
    // null) sees white below, matching the unflipped board; the upper row takes the other colour.
    val color = if (abajo) (if (ajedrez.soy == 1) 1 else 0) else (if (ajedrez.soy == 1) 0 else 1)
    // Keeps only the pieces whose colour, read as blanca == (color == 1), matches the side chosen
    // above; a capture the filter drops never shows in this row.
    val comidas = ajedrez.capturadas.filter { it.blanca == (color == 1) }
    Row(
        Modifier
            .fillMaxWidth()
            .height(28.dp)
            .clip(RoundedCornerShape(8.dp))
            .padding(horizontal = E.sm),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(Modifier.weight(1f)) {
            comidas.forEach { p ->
                UnaPieza(p.color, extra, FichaTam.CHICA)
            }
        }
        // The advantage is shown only when positive, so the side that is behind or level shows no
        // number.
        if (puntos > 0) Text("+$puntos", color = extra.base,
            style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
    }
}
