package com.dorvoto.juegos.ajedrez

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dorvoto.juegos.diseno.BotonGrande
import com.dorvoto.juegos.diseno.BotonSuave
import com.dorvoto.juegos.diseno.ColoresExtra
import com.dorvoto.juegos.diseno.E
import com.dorvoto.juegos.diseno.Pantalla
import com.dorvoto.juegos.diseno.Tarjeta
import com.dorvoto.juegos.diseno.localExtra

// Botones de invitar y unirse de la pantalla de inicio del ajedrez.
@Composable
private fun AccionesInicioAjedrez(
    extra: ColoresExtra,
    habilitado: Boolean,
    alInvitar: (Reloj) -> Unit,
    reloj: Reloj,
    alUnirse: () -> Unit
) {
    Column {
        Text("Sin internet y sin servidor. Uno invita y el otro se une.", color = extra.tenue, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(E.md))
        // Only the invite button is gated by habilitado, and it passes the reloj captured at this
        // recomposition to alInvitar.
        BotonGrande("Invitar", enabled = habilitado, onClick = { alInvitar(reloj) })
        Spacer(Modifier.height(E.sm))
        // Joining is never disabled here, so it stays available even when habilitado is false.
        BotonSuave("Unirme a una partida", Modifier.fillMaxWidth(), onClick = { alUnirse() })
    }
}

// ============================================================================
//  CÓMO SE JUEGA
// ============================================================================

@Composable
fun PantallaReglasAjedrez(alVolver: () -> Unit) {
    // The composition local is read once, outside the Pantalla content lambda, and reused for
    // every muted text below.
    val extra = localExtra.current
    Pantalla("Cómo se juega", alVolver) {
        // Each pair is a title and its body text, and cards render in this list order.
        val bloques = listOf(
            "Las piezas" to "El rey va una casilla en cualquier dirección. La dama, cuantas quiera en recto o en diagonal. La torre en recto, el alfil en diagonal, el caballo en «L» —y es el único que salta—. El peón avanza una (dos la primera vez) y come en diagonal.",
            "Las tres jugadas raras" to "ENROQUE: el rey va dos casillas hacia una torre y ella salta al otro lado. AL PASO: un peón que se te cuela de dos, lo comes como si hubiera ido de una. CORONACIÓN: tu peón llega al final y se cambia por la pieza que quieras.",
            "Ganar" to "Jaque mate: el rey está atacado y no hay forma de salvarlo.",
            "Y ojo con el ahogado" to "Si al que le toca NO está en jaque pero no tiene ninguna jugada legal, la partida es TABLAS. No es victoria. Es la regla que más gente cree al revés, y arruina finales ganados.",
            "Tablas también son" to "Cuando no queda material para dar mate, cuando se repite la misma posición tres veces, y cuando pasan 50 jugadas de cada uno sin mover un peón ni comer nada."
        )
        // The spacer comes before each card, so the first card is also separated from the screen
        // header and the last one is not followed by an E.md gap.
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
        // A larger E.lg gap sets the closing note apart from the rule cards.
        Spacer(Modifier.height(E.lg))
        Text("Al tocar una pieza, la app te marca a dónde puede ir. Ahí se ven solas las jugadas raras y las piezas que están clavadas.", color = extra.tenue, style = MaterialTheme.typography.bodyMedium)
    }
}
