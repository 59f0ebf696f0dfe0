package com.dorvoto.juegos.ajedrez

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.dorvoto.juegos.diseno.E
import com.dorvoto.juegos.diseno.LocalExtra

// Pantallas de Ajedrez: opciones, reglas y partida.

// Tira con las piezas comidas por un bando, mayores primero, y la ventaja en
// puntos junto al rótulo cuando la hay.
@Composable
private fun Comidas(partida: PartidaAjedrez, deQuien: Int, esMio: Boolean) {
    val c = LocalExtra.current
    // El bando contrario se obtiene alternando el bit de color (8).
    val comidas = partida.comidas(deQuien xor 8).sortedByDescending { valorDePieza(it and 7) }
    // Material ahead is what the opposing side has lost minus what this side has lost, counted
    // with the same values used to sort the strip. For example, a captured rook and pawn (5 + 1)
    // against a lost knight (3) shows "+3".
    val miValor = partida.comidas(deQuien xor 8).sumOf { valorDePieza(it and 7) }
    val suyoValor = partida.comidas(deQuien).sumOf { valorDePieza(it and 7) }
    val ventaja = miValor - suyoValor
    // Sin piezas ni ventaja solo queda un pequeño hueco.
    if (comidas.isEmpty() && ventaja <= 0) {
        Spacer(Modifier.height(E.xs))
        return
    }
    Column(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                when {
                    // On a shared phone there is no "you", so the heading names the color instead
                    // of the player's point of view.
                    partida.modo == ModoAjedrez.MISMO_TELEFONO ->
                        "Comió ${if (deQuien == 0) "el blanco" else "el negro"}"
                    esMio -> "Te has comido"
                    else -> "Te ha comido"
                },
                style = MaterialTheme.typography.labelMedium,
                color = c.tenue
            )
            // Only a lead is shown; a tie or deficit leaves the heading alone, because the other
            // strip shows the opponent's lead.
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
                // Each image is 26 dp tall, within the fixed 28 dp row, so rows do not jump when
                // pieces are added.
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
