/*
 * Builds the Battleship start menu and a static rules screen in Compose. The menu keeps the chosen
 * match options and machine level in remembered state, and reads them only when a button is
 * pressed: "Jugar" passes both, and "Invitar" passes the options only. The summary card appears
 * only after at least one recorded game, and the Bluetooth section depends on hayBluetooth(). The
 * fleet picker and the "no touching" switch are linked so that the RUSA fleet always plays with
 * sinTocarse on. The rules screen holds no state and only shows fixed texts.
 */
package com.dorvoto.juegos.batallanaval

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

import com.dorvoto.juegos.Resumen
import com.dorvoto.juegos.diseno.E
import com.dorvoto.juegos.diseno.Aviso
import com.dorvoto.juegos.diseno.BotonGrande
import com.dorvoto.juegos.diseno.BotonSuave
import com.dorvoto.juegos.diseno.Eleccion
import com.dorvoto.juegos.diseno.Interruptor
import com.dorvoto.juegos.diseno.Pantalla
import com.dorvoto.juegos.diseno.Seccion
import com.dorvoto.juegos.diseno.Tarjeta
import com.dorvoto.juegos.diseno.Tono
import com.dorvoto.juegos.diseno.LocalExtra
import com.dorvoto.juegos.enlace.hayBluetooth

/**
 * Menú de Batalla Naval: contra la máquina, con otro teléfono por Bluetooth
 * (invitar o unirse) y reglas de la partida.
 */
@Composable
fun PantallaInicioBN(
    resumen: Resumen,
    alVolver: () -> Unit,
    alJugarContraLaMaquina: (Opciones, Nivel) -> Unit,
    alInvitar: (Opciones) -> Unit,
    alUnirse: () -> Unit,
    alVerReglas: () -> Unit,
    alVerPartidas: () -> Unit,
) {
    // These two values are the whole state of the menu. The rules section further down writes to
    // opciones, and the buttons above it read opciones at the moment they are pressed.
    var opciones by remember { mutableStateOf(Opciones()) }
    var nivel by remember { mutableStateOf(Nivel.DE_FABRICA) }
    val extra = LocalExtra.current

    Pantalla(titulo = "Batalla Naval", alVolver = alVolver) {

        // With jugadas at 0 the card and its spacer are both skipped, so a first-time player never
        // sees "0 de 0".
        if (resumen.jugadas > 0) {
            Tarjeta(alPulsar = alVerPartidas) {
                Column {
                    Text(
                        "Has ganado ${resumen.ganadas} de ${resumen.jugadas}",
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // When mejor is null the best-game count is left out, but the line still
                    // invites a tap.
                    Text(
                        if (resumen.mejor != null) {
                            "Tu mejor partida: ${resumen.mejor} disparos · toca para ver todas"
                        } else {
                            "Toca para ver tus partidas"
                        },
                        color = extra.tenue,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            Spacer(Modifier.height(E.sm))
        }

        // ===== Contra la máquina =====
        Seccion("Contra la máquina")
        Tarjeta {
            Column {
                Text("Nivel", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(E.sm))
                // Every Nivel entry is offered in declaration order and labelled by etiqueta.
                // Assigning nivel recomposes the explanation text right below it.
                Eleccion(Nivel.entries.toList(), nivel, { it.etiqueta }) { nivel = it }
                Spacer(Modifier.height(E.sm))
                Text(nivel.explicacion, color = extra.tenue, style = MaterialTheme.typography.bodyMedium)

                Spacer(Modifier.height(E.md))
                // The options chosen under "Reglas de la partida" also go to games against the
                // machine, not only to Bluetooth games.
                BotonGrande("Jugar") { alJugarContraLaMaquina(opciones, nivel) }
            }
        }
        Spacer(Modifier.height(E.sm))
        Text(
            "La máquina no ve tus barcos. Recibe lo mismo que recibirías tú: agua, tocado, hundido y qué barco cayó.",
            color = extra.tenue,
            style = MaterialTheme.typography.bodyMedium,
        )

        // ===== Por Bluetooth =====
        Seccion("Con otro teléfono, por Bluetooth")

        // When this is false, both invite and join are replaced by a warning. The note saying the
        // inviter sets the rules is hidden as well.
        if (!hayBluetooth()) {
            Aviso("Este teléfono no tiene Bluetooth. Puedes jugar contra la máquina.", Tono.MAL)
        } else {
            Tarjeta {
                Column {
                    Text(
                        "Sin internet y sin servidor: los dos teléfonos hablan directo. " +
                            "Uno invita y el otro se une.",
                        color = extra.tenue,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(E.md))
                    // Only the inviting side hands over opciones. Joining takes no arguments,
                    // which matches the note below that the inviter sets the rules.
                    BotonGrande("Invitar") { alInvitar(opciones) }
                    Spacer(Modifier.height(E.sm))
                    BotonSuave("Unirme a una partida", Modifier.fillMaxWidth()) { alUnirse() }
                }
            }

            Spacer(Modifier.height(E.sm))
            Text(
                "Las reglas de abajo las pone quien invita.",
                color = extra.tenue,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        // ===== Reglas =====
        Seccion("Reglas de la partida")

        Tarjeta {
            Column {
                Text("Flota", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(E.sm))
                Eleccion(Flota.entries.toList(), opciones.flota, { it.etiqueta }) {
                    // copy keeps the other fields unchanged. Picking RUSA forces sinTocarse to
                    // true. Picking another fleet afterwards leaves sinTocarse as it is and does
                    // not restore the earlier value. For example, sinTocarse is false, then RUSA
                    // is picked and it becomes true, then another fleet is picked and it stays
                    // true.
                    opciones = opciones.copy(
                        flota = it,
                        // Con la flota rusa los barcos nunca se tocan.
                        sinTocarse = if (it == Flota.RUSA) true else opciones.sinTocarse,
                    )
                }
                Spacer(Modifier.height(E.sm))
                Text(opciones.flota.explicacion, color = extra.tenue,
                    style = MaterialTheme.typography.bodyMedium)

                Spacer(Modifier.height(E.xs))
                // Builds one entry per piece as "nombre largo", for example a piece named X with
                // largo 4 becomes "X 4". The entries are joined with " · " in the order piezas()
                // returns them.
                Text(
                    opciones.flota.piezas().joinToString(" · ") { "${it.nombre} ${it.largo}" },
                    color = extra.tenue,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        Spacer(Modifier.height(E.sm))
        Tarjeta {
            Column {
                // activo is false while the fleet is RUSA, so the switch cannot undo the value
                // forced in the fleet picker.
                Interruptor(
                    titulo = "Los barcos no se tocan",
                    explicacion = "Ni de lado ni en diagonal. Al hundir uno, el agua de " +
                        "alrededor se descubre sola",
                    encendido = opciones.sinTocarse,
                    activo = opciones.flota != Flota.RUSA,
                ) { opciones = opciones.copy(sinTocarse = it) }

                // The switch only flips repetirAlAcertar. The explanation presents it as a house
                // rule against the official single shot per turn.
                Interruptor(
                    titulo = "Si aciertas, repites",
                    // La oficial es un solo disparo por turno: acierte o no, pasa.
                    explicacion = "La regla del patio. La oficial es un disparo por turno, aciertes o no",
                    encendido = opciones.repetirAlAcertar,
                ) { opciones = opciones.copy(repetirAlAcertar = it) }

                // When this is off, the player learns that a ship sank but not which one.
                Interruptor(
                    titulo = "Decir qué barco se hundió",
                    explicacion = "Apagado es más difícil: sabes que cayó algo, pero no cuál",
                    encendido = opciones.decirCualSeHundio,
                ) { opciones = opciones.copy(decirCualSeHundio = it) }
            }
        }

        Spacer(Modifier.height(E.lg))
        // These two buttons are always shown. "Mis partidas" is a second way to reach the game
        // list, next to the summary card that only appears after a game.
        BotonSuave("Cómo se juega", Modifier.fillMaxWidth()) { alVerReglas() }
        Spacer(Modifier.height(E.sm))
        BotonSuave("Mis partidas", Modifier.fillMaxWidth()) { alVerPartidas() }
    }
}


/**
 * Rules screen with no state. It renders a fixed list of title and text pairs as cards, in list
 * order, and ends with a closing note.
 */
@Composable
fun PantallaReglasBN(alVolver: () -> Unit) {
    val extra = LocalExtra.current
    Pantalla(titulo = "Cómo se juega", alVolver = alVolver) {

        // Each pair is destructured into titulo and texto. Every card is preceded by a spacer, so
        // the first card also gets space above it.
        listOf(
            "El tablero" to "Diez por diez. Las letras A–J son las columnas y los números 1–10 " +
                "las filas, igual que en el juego de cartón. Una casilla es «B5».",

            "Colocar" to "Cada uno esconde su flota. Horizontal o vertical, nunca en diagonal, " +
                "y entera dentro del tablero. Una vez empieza la partida los barcos no se mueven.",

            "Disparar" to "Se canta una casilla del tablero del otro y el otro dice la verdad: " +
                "agua, tocado, o hundido. Y pasa el turno.",

            "Ganar" to "Gana el primero que hunde toda la flota del otro. No hay turno de " +
                "desquite: quien completa, gana.",

            "Un consejo" to "No pegues todos los barcos al borde ni los amontones. Parece listo " +
                "y es lo primero que cualquiera aprende a barrer.",
        ).forEach { (titulo, texto) ->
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
        // This note sits below all the cards, after a larger gap than the one between cards.
        Text(
            "Batalla Naval es un juego de lápiz y papel de la Primera Guerra Mundial. " +
                "Las reglas son de todos.",
            color = extra.tenue,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
