/*
 * Builds the game listing screen: a fixed catalog of games, a stateless Composable that shows a
 * greeting, a title, one card per catalog entry and a name-change button, and a private card
 * Composable. Cartelera walks JUEGOS in list order and passes each entry, together with the
 * alEntrar callback, to FichaDeJuego, so a tap on a card reaches the caller with that Juego. Both
 * the greeting and the button call alCambiarNombre, and the rename itself is left to the caller.
 */
package com.dorvoto.juegos

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.dorvoto.juegos.diseno.BotonSuave
import com.dorvoto.juegos.diseno.E
import com.dorvoto.juegos.diseno.LocalExtra
import com.dorvoto.juegos.diseno.R

/** El catálogo de juegos. */
val JUEGOS = listOf(
    Juego(
        clave = "batalla-naval",
        nombre = "Batalla Naval",
        descripcion = "Hunde la flota del otro antes de que hunda la tuya",
        emblema = "⚓",
    ),
    Juego(
        clave = "muros",
        nombre = "Muros",
        descripcion = "Llega al otro lado. Puedes estorbar, pero no encerrar",
        emblema = "🧱",
    ),
)

/** Cartelera: el saludo con el nombre y la lista de juegos. */
@Composable
fun Cartelera(
    nombre: String,
    alEntrar: (Juego) -> Unit,
    alCambiarNombre: () -> Unit,
) {
    // Read once here and shared by the three muted texts below, which all take their color from
    // extra.tenue.
    val extra = LocalExtra.current

    // Only horizontal padding is set here; all vertical gaps come from the Spacers, so each gap
    // can be tuned on its own.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = E.bordePantalla),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(E.xl))

        // Saludo discreto; tocar el nombre permite cambiarlo.
        Text(
            text = "Hola, $nombre",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.clickable { alCambiarNombre() },
        )

        Spacer(Modifier.height(E.xs))

        Text(
            text = "Juegos",
            style = MaterialTheme.typography.displayMedium,
        )
        Text(
            text = "Se juega entre dos teléfonos por Bluetooth, o contra la máquina. No hace falta internet.",
            style = MaterialTheme.typography.bodyMedium,
            color = extra.tenue,
            modifier = Modifier.padding(top = E.xs),
        )

        Spacer(Modifier.height(E.lg))

        // Cards appear in JUEGOS order, so adding an entry to the list adds a card with no other
        // change here. A spacer follows every card, including the last one, so the gap before
        // "Vienen más juegos." is E.md plus E.lg.
        for (juego in JUEGOS) {
            FichaDeJuego(juego = juego, alEntrar = alEntrar)
            Spacer(Modifier.height(E.md))
        }

        Spacer(Modifier.height(E.lg))

        Text(
            text = "Vienen más juegos.",
            style = MaterialTheme.typography.bodyMedium,
            color = extra.tenue,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )

        Spacer(Modifier.height(E.xl))

        // Calls the same callback as the tappable greeting above, so both ways of renaming behave
        // the same.
        BotonSuave(
            texto = "Cambiar mi nombre",
            alPulsar = { alCambiarNombre() },
            modifier = Modifier.fillMaxWidth(),
        )

        Spacer(Modifier.height(E.sm))
        Text(
            text = "Tu nombre y tus partidas se guardan en este teléfono. Esta app solo usa internet para ver si hay una versión nueva.",
            style = MaterialTheme.typography.bodyMedium,
            color = extra.tenue,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )

        Spacer(Modifier.height(E.xxl))
    }
}

/**
 * Draws one catalog card. Tapping it calls alEntrar with this Juego only when juego.listo is true.
 * Otherwise the card has no click handler and shows the "Pronto" label instead.
 */
@Composable
private fun FichaDeJuego(
    juego: Juego,
    alEntrar: (Juego) -> Unit,
) {
    val extra = LocalExtra.current
    // One shape is shared by clip, background and border so their outlines match. With different
    // shapes, the gradient or the touch ripple could spill past the rounded border.
    val forma = RoundedCornerShape(R.grande)

    // Modifier order matters here. clip comes first, so the background and ripple stay inside the
    // rounded corners. clickable comes before padding, so the whole card, inner padding included,
    // is the touch target. The .then falls back to a plain Modifier when the game is not ready,
    // which adds neither a click handler nor a ripple.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(forma)
            .background(
                Brush.linearGradient(
                    colors = listOf(
                        MaterialTheme.colorScheme.surfaceContainerHigh,
                        MaterialTheme.colorScheme.surfaceContainer,
                    ),
                ),
                shape = forma,
            )
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, forma)
            .then(if (juego.listo) Modifier.clickable { alEntrar(juego) } else Modifier)
            .padding(E.lg),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Emblema del juego.
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.14f), RoundedCornerShape(R.medio)),
                contentAlignment = Alignment.Center,
            ) {
                // The emblema string is drawn as text at display size, centered in the 64 dp
                // tinted square.
                Text(
                    text = juego.emblema,
                    style = MaterialTheme.typography.displayMedium,
                )
            }
            Spacer(Modifier.size(E.md))
            // weight(1f) gives the text column whatever width is left after the 64 dp emblem box
            // and the spacer. Long names and descriptions then wrap instead of pushing the row
            // past the card's edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = juego.nombre,
                    style = MaterialTheme.typography.headlineMedium,
                )
                Text(
                    text = juego.descripcion,
                    style = MaterialTheme.typography.bodyMedium,
                    color = extra.tenue,
                    modifier = Modifier.padding(top = E.xs),
                )
                // Etiqueta discreta cuando aún no está disponible.
                if (!juego.listo) {
                    Text(
                        text = "Pronto",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.padding(top = E.sm),
                    )
                }
            }
        }
    }
}
