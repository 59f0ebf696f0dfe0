/*
 * Builds the two Compose screens of the Muros game: a start screen for picking the board size and
 * the way to play, and a rules screen. The start screen keeps the chosen Tamano in local state and
 * passes it to the local-play and invite callbacks. The join callback takes no size, because
 * whoever invites sets it. When hayBluetooth() returns false, the whole Bluetooth section becomes
 * a single notice. Every navigation step is left to the caller through the callback parameters.
 */
package com.dorvoto.juegos.muros

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import com.dorvoto.juegos.diseno.Aviso
import com.dorvoto.juegos.diseno.BotonGrande
import com.dorvoto.juegos.diseno.BotonSuave
import com.dorvoto.juegos.diseno.E
import com.dorvoto.juegos.diseno.Eleccion
import com.dorvoto.juegos.diseno.LocalExtra
import com.dorvoto.juegos.diseno.Pantalla
import com.dorvoto.juegos.diseno.Seccion
import com.dorvoto.juegos.diseno.Tarjeta
import com.dorvoto.juegos.diseno.Tono
import com.dorvoto.juegos.enlace.hayBluetooth

/** Inicio de Muros: el tamaño del tablero y las tres formas de jugar. */
@Composable
fun PantallaInicioMuros(
    alVolver: () -> Unit,
    alJugarAqui: (Tamano) -> Unit,
    alInvitar: (Tamano) -> Unit,
    alUnirse: () -> Unit,
    alVerReglas: () -> Unit,
) {
    // The selection starts at Tamano.NORMAL. remember keeps it only across recompositions, so it
    // goes back to NORMAL when this screen leaves the composition.
    var tamano by remember { mutableStateOf(Tamano.NORMAL) }
    val extra = LocalExtra.current

    Pantalla("Muros", alVolver) {
        Seccion("Tablero")
        Tarjeta {
            Column {
                // Eleccion gets every Tamano entry, the current value, a label function and a
                // setter. Picking an option writes tamano, which recomposes the explanation below
                // and changes the size the buttons will pass.
                Eleccion(Tamano.entries, tamano, { it.etiqueta }, { tamano = it })
                Spacer(Modifier.height(E.sm))
                Text(tamano.explicacion, color = extra.tenue,
                    style = MaterialTheme.typography.bodyMedium)
            }
        }

        Seccion("En este teléfono")
        Tarjeta {
            Column {
                Text(
                    "Dos personas alrededor del mismo aparato. Aquí se puede porque no hay nada " +
                        "escondido: los dos ven el tablero entero.",
                    color = extra.tenue, style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(E.md))
                // The lambda reads tamano when it is clicked, so it sends whatever size is
                // selected at that moment.
                BotonGrande("Jugar aquí") { alJugarAqui(tamano) }
            }
        }

        Seccion("Con otro teléfono, por Bluetooth")
        // The check runs during composition. When it is false, neither invite nor join is offered,
        // and the notice points to playing both on this phone.
        if (!hayBluetooth()) {
            Aviso("Este teléfono no tiene Bluetooth. Podéis jugar los dos en este mismo.",
                Tono.NORMAL)
        } else {
            Tarjeta {
                Column {
                    Text(
                        "Sin internet y sin servidor. Uno invita y el otro se une.",
                        color = extra.tenue, style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(E.md))
                    // Only the inviting side sends a size, matching the note shown below the card.
                    BotonGrande("Invitar") { alInvitar(tamano) }
                    Spacer(Modifier.height(E.sm))
                    // Joining sends no size, because the board is the one the inviting phone
                    // chose.
                    BotonSuave("Unirme a una partida", Modifier.fillMaxWidth()) { alUnirse() }
                }
            }
            Spacer(Modifier.height(E.sm))
            Text("El tamaño del tablero lo pone quien invita.",
                color = extra.tenue, style = MaterialTheme.typography.bodyMedium)
        }

        Spacer(Modifier.height(E.lg))
        BotonSuave("Cómo se juega", Modifier.fillMaxWidth()) { alVerReglas() }
    }
}

@Composable
fun PantallaReglasMuros(alVolver: () -> Unit) {
    val extra = LocalExtra.current
    Pantalla("Cómo se juega", alVolver) {
        // Each title/text pair becomes its own card. The spacer is placed before each card, so the
        // first card is also separated from what comes above it.
        listOf(
            "La carrera" to "Tu peón empieza en el medio de tu lado. Ganas llegando a cualquier " +
                "casilla del lado de enfrente. No se come a nadie.",
            "Tu turno" to "Haces UNA cosa: mueves tu peón una casilla en recto, o pones un muro. " +
                "Nunca las dos.",
            "Los muros" to "Van entre casillas y ocupan dos de largo. Una vez puestos no se " +
                "quitan nunca, y cuando se te acaban solo te queda mover.",
            "La regla de oro" to "Puedes estorbar todo lo que quieras, pero NO encerrar: un muro " +
                "nunca puede dejar a alguien sin ningún camino a su lado.",
            "Cuando os chocáis" to "Si quedáis pegados, saltas por encima del otro. Y si detrás " +
                "de él hay un muro o el borde, entonces —y solo entonces— puedes ir en " +
                "diagonal. Es la única diagonal del juego.",
        ).forEach { (titulo, texto) ->
            Spacer(Modifier.height(E.md))
            Tarjeta {
                Column {
                    Text(titulo, style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(E.xs))
                    Text(texto, color = extra.tenue,
                        style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
        // The closing advice sits outside any card, after a larger gap than the one between the
        // rules.
        Spacer(Modifier.height(E.lg))
        Text(
            "Los muros son el recurso escaso del juego: cada uno que pones ya no lo tienes " +
                "para después. Gastarlos en estorbar poco es la forma más común de perder.",
            color = extra.tenue, style = MaterialTheme.typography.bodyMedium,
        )
    }
}
