package com.dorvoto.juegos.enlace

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.dorvoto.juegos.diseno.E
import com.dorvoto.juegos.diseno.R
import com.dorvoto.juegos.diseno.Tono
import com.dorvoto.juegos.diseno.Aviso
import com.dorvoto.juegos.diseno.BotonGrande
import com.dorvoto.juegos.diseno.BotonSuave
import com.dorvoto.juegos.diseno.Pantalla
import com.dorvoto.juegos.diseno.Seccion
import com.dorvoto.juegos.diseno.LocalExtra

import org.json.JSONObject

/**
 * LA SALA DE ESPERA.
 *
 * La partida no arranca sola: cada uno marca "Estoy listo" y el anfitrión
 * da la salida.
 *
 * La sala es igual para todos salvo el final: el anfitrión tiene el botón de
 * "Empezar"; el resto, un aviso de que espera a que el anfitrión dé la salida.
 *
 * @param resumenReglas  una línea con las reglas que se juegan. Null o en
 *   blanco si no hay nada.
 * @param opcionesParaEmpezar  lo que se pasa a [Encuentro.empezarYa] al dar la
 *   salida. Puede ser null.
 */
@Composable
fun PantallaEncuentro(
    encuentro: Encuentro,
    tituloJuego: String,
    resumenReglas: String?,
    opcionesParaEmpezar: JSONObject? = null,
    alSalir: () -> Unit,
    alEmpezar: () -> Unit,
) {
    val extra = LocalExtra.current

    // En cuanto la partida arranca, fuera: al juego.
    LaunchedEffect(encuentro.empezada) {
        // The effect is keyed on empezada, so it runs again only when that value changes; checking
        // it inside avoids calling alEmpezar on the first composition while the game has not
        // started.
        if (encuentro.empezada) alEmpezar()
    }

    Pantalla(
        titulo = "Sala",
        alVolver = alSalir,
        subtitulo = tituloJuego,
    ) {
        // Any problem is shown first, above the player list, so it is seen before anything else.
        encuentro.problema?.let {
            Aviso(it, tono = Tono.MAL)
            Spacer(Modifier.height(E.md))
        }

        Seccion("En la sala (${encuentro.cuantos})")
        encuentro.puestos.forEach { FilaPuesto(it) }

        // The waiting spinner and the invitation show only while there is room; once cuantos
        // reaches maximoJugadores the row disappears.
        if (encuentro.cuantos < encuentro.maximoJugadores) {
            Spacer(Modifier.height(E.sm))
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                Spacer(Modifier.padding(E.xs))
                Text(
                    // Al anfitrión le decimos cuántos caben y dónde le buscan;
                    // al resto, solo que todavía cabe gente.
                    if (encuentro.soyAnfitrion) "Pueden entrar hasta ${encuentro.maximoJugadores}. " +
                        "Los demás te buscan en «Unirme»."
                    else "Todavía puede entrar más gente.",
                    color = extra.tenue,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        // Null, empty or whitespace-only rules produce no section at all, not an empty heading.
        if (!resumenReglas.isNullOrBlank()) {
            Spacer(Modifier.height(E.lg))
            Seccion("Reglas de esta partida")
            Text(resumenReglas, color = extra.tenue, style = MaterialTheme.typography.bodyMedium)
        }

        Spacer(Modifier.height(E.lg))

        // Si ya estoy listo, el botón sirve para volver a esperar.
        if (encuentro.estoyListo) {
            BotonSuave(
                "Estoy listo ✓ — tocar para esperar",
                alPulsar = { encuentro.decirListo(false) },
                modifier = Modifier.fillMaxWidth(),
            )
        } else {
            BotonGrande("Estoy listo", alPulsar = { encuentro.decirListo(true) })
        }

        Spacer(Modifier.height(E.md))

        if (!encuentro.soyAnfitrion) {
            // The host's name comes from the first seat marked esAnfitrion; if none is marked or
            // its name is blank, the generic "el anfitrión" is used so the sentence always reads
            // complete.
            val anfitrion = encuentro.puestos.firstOrNull { it.esAnfitrion }?.nombre?.takeIf { it.isNotBlank() }
                ?: "el anfitrión"
            Aviso(
                if (encuentro.todosListos) "Ya estáis todos. Empieza cuando $anfitrion dé la salida."
                else "Cuando estéis todos listos, $anfitrion da la salida.",
                tono = Tono.NORMAL,
            )
        } else {
            // El anfitrión solo puede empezar con todos listos; si no, se dice por qué.
            val porQueNo = encuentro.porQueNo
            BotonGrande(
                "Empezar",
                alPulsar = { encuentro.empezarYa(opcionesParaEmpezar) },
                activo = encuentro.todosListos,
            )
            if (porQueNo != null) {
                Spacer(Modifier.height(E.sm))
                Text(porQueNo, color = extra.tenue, modifier = Modifier.fillMaxWidth(),
                     textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
            }
        }

        Spacer(Modifier.height(E.xxl))
    }
}

@Composable
private fun FilaPuesto(puesto: Puesto) {
    val extra = LocalExtra.current
    val scheme = MaterialTheme.colorScheme
    val forma = RoundedCornerShape(R.chico)
    // One colour drives both the row border and the status dot, so a ready seat is tinted
    // consistently in both places.
    val color = if (puesto.listo) extra.bien else scheme.outline

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = E.sm)
            .background(
                if (puesto.listo) extra.bien.copy(alpha = 0.12f) else scheme.surfaceContainer,
                forma)
            .border(1.dp, color.copy(alpha = 0.45f), forma)
            .heightIn(min = E.toqueMinimo)
            .padding(E.md)
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // El punto de estado.
            Box(
                Modifier.size(14.dp)
                    .background(if (puesto.listo) extra.bien else scheme.surface, CircleShape)
                    .border(2.dp, color, CircleShape)
            )
            Spacer(Modifier.padding(E.sm))
            Column(Modifier.weight(1f)) {
                // A blank name falls back to a numbered label; sitio is shown plus one, so seat 0
                // reads "Jugador 1".
                Text(puesto.nombre.ifBlank { "Jugador ${puesto.sitio + 1}" },
                     style = MaterialTheme.typography.titleMedium)
                // Both tags can apply at once, as for a host viewing their own seat, and are then
                // joined as "tú · anfitrión"; with neither, the line is left out.
                val etiquetas = buildList {
                    if (puesto.soyYo) add("tú")
                    if (puesto.esAnfitrion) add("anfitrión")
                }
                if (etiquetas.isNotEmpty()) {
                    Text(etiquetas.joinToString(" · "), color = extra.tenue,
                         style = MaterialTheme.typography.labelMedium)
                }
            }
            Text(
                if (puesto.listo) "Listo" else "Esperando…",
                color = color,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}
