package com.dorvoto.juegos.batallanaval

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorvoto.juegos.diseno.Aviso
import com.dorvoto.juegos.diseno.BotonGrande
import com.dorvoto.juegos.diseno.BotonSuave
import com.dorvoto.juegos.diseno.E
import com.dorvoto.juegos.diseno.LocalExtra
import com.dorvoto.juegos.diseno.Pantalla
import com.dorvoto.juegos.diseno.R
import com.dorvoto.juegos.diseno.Tono
import kotlin.random.Random

/**
 * Pantalla para colocar la flota. Las piezas salen de la flota elegida en las opciones.
 *
 *  - Eliges un barco de la tira de abajo; "Girar" cambia entre horizontal y vertical.
 *    Al tocar una casilla del tablero se pone ahí si cabe.
 *  - Tocar un barco ya puesto (sin tener otro elegido) lo recoge y vuelve a quedar
 *    elegido, para moverlo o girarlo.
 *  - "Colocar por mí" reparte todos los barcos al azar.
 *  - En la tira, los barcos ya puestos se atenúan y se pintan con su largo real.
 */
@Composable
fun PantallaColocar(
    op: Opciones,
    titulo: String,
    aviso: String? = null,
    alVolver: () -> Unit,
    alTerminar: (flota: List<Barco>) -> Unit,
) {
    val extra = LocalExtra.current
    // Las piezas dependen de la flota elegida en las opciones.
    val flota = remember(op.flota) { op.flota.piezas() }

    // Keyed on op.flota, so choosing a different fleet drops every placed ship and starts again
    // with the first piece in hand.
    val puestos = remember(op.flota) { mutableStateOf<List<Barco>>(emptyList()) }
    val enMano = remember(op.flota) { mutableStateOf<Pieza?>(flota.firstOrNull()) }
    // Not keyed on the fleet: the orientation, the rejected preview and the message survive a
    // fleet change.
    val horizontal = remember { mutableStateOf(true) }
    // Barco que no se pudo poner (como preview), para mostrar por qué.
    val ultimo = remember { mutableStateOf<Barco?>(null) }
    val falta = remember { mutableStateOf<String?>(null) }

    // Pieces are matched by id, never by position, so a piece counts as pending exactly while no
    // placed ship carries its id.
    val pendientes = flota.filter { pieza -> puestos.value.none { it.pieza.id == pieza.id } }
    val lista = pendientes.isEmpty()

    Pantalla(titulo = titulo, alVolver = alVolver, desplazable = false) {
        if (aviso != null) {
            Aviso(aviso, Tono.NORMAL)
            Spacer(Modifier.height(E.sm))
        }

        val guia = when {
            lista -> "Flota completa. Puedes mover un barco tocándolo."
            enMano.value != null -> "Toca dónde poner el ${enMano.value!!.nombre.lowercase()} " +
                "(${enMano.value!!.largo} casillas)"
            else -> "Elige un barco"
        }
        Text(guia, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(E.sm))

        Tablero(
            pintaDe = { Pinta.MAR },
            barcosVisibles = puestos.value,
            fantasma = ultimo.value,
            fantasmaValido = ultimo.value?.let { sePuedePoner(it, puestos.value, op) } ?: true,
            alTocar = { i ->
                falta.value = null
                val puesto = puestos.value.firstOrNull { i in it.casillas }
                val mano = enMano.value
                if (puesto != null && (mano == null || mano.id == puesto.pieza.id)) {
                    // Coger ese barco: vuelve a quedar elegido para moverlo o girarlo.
                    puestos.value = puestos.value.filter { it.pieza.id != puesto.pieza.id }
                    // Picking it up also restores its orientation, so tapping the board again puts
                    // it back exactly where it was.
                    enMano.value = puesto.pieza
                    horizontal.value = puesto.horizontal
                    ultimo.value = null
                } else {
                    // Reaching this branch with a ship under the tap and a different piece in hand
                    // tries to place that piece, which overlaps and is rejected.
                    if (mano == null) {
                        falta.value = "Elige primero un barco de los de abajo."
                        return@Tablero
                    }
                    // The tapped cell index is split into column and row; the ship starts there
                    // and extends right or down depending on the orientation.
                    val barco = Barco(mano, colDe(i), filDe(i), horizontal.value)
                    // A valid placement clears the preview and hands over the first still-pending
                    // piece, or null once the fleet is complete.
                    if (sePuedePoner(barco, puestos.value, op)) {
                        puestos.value = puestos.value + barco
                        ultimo.value = null
                        siguientePieza(flota, puestos, enMano)
                    } else {
                        // The rejected ship is kept as a preview, and fantasmaValido recomputes its
                        // validity so the board can show it as invalid.
                        ultimo.value = barco
                        // Order matters: going off the board is reported first, then the
                        // no-touching rule if it is on, otherwise an overlap.
                        falta.value = when {
                            !barco.cabe() -> "Ahí no cabe entero."
                            op.sinTocarse -> "Está pegado a otro barco."
                            else -> "Ahí ya hay otro barco."
                        }
                    }
                }
            },
        )
        Spacer(Modifier.height(E.sm))

        if (falta.value != null) {
            Aviso(falta.value!!, Tono.MAL)
            Spacer(Modifier.height(E.sm))
        }

        LazyRow(horizontalArrangement = Arrangement.spacedBy(E.sm)) {
            items(flota, key = { it.id }) { pieza ->
                val hecho = puestos.value.any { it.pieza.id == pieza.id }
                val elegido = enMano.value?.id == pieza.id
                FichaPieza(pieza, hecho, elegido) {
                    // Tocarla: coger el barco si está puesto, o elegirlo.
                    if (hecho) puestos.value = puestos.value.filter { it.pieza.id != pieza.id }
                    enMano.value = pieza
                    ultimo.value = null
                    falta.value = null
                }
            }
        }
        Spacer(Modifier.height(E.md))

        Row(
            horizontalArrangement = Arrangement.spacedBy(E.sm),
            verticalAlignment = Alignment.Top,
        ) {
            BotonSuave(
                texto = if (horizontal.value) "Girar ↕" else "Girar ↔",
                modifier = Modifier.weight(1f),
            ) { horizontal.value = !horizontal.value; ultimo.value = null }
            BotonSuave(
                texto = "Colocar por mí",
                modifier = Modifier.weight(1f),
            ) {
                // The random layout replaces any ships placed by hand; if it returns null nothing
                // changes and no message is shown.
                val barcos = colocarAlAzar(op, Random, conCriterio = true)
                if (barcos != null) {
                    puestos.value = barcos
                    // Leaves nothing in hand; the guide shows the completion text because every
                    // piece now has a placed ship.
                    enMano.value = null
                    ultimo.value = null
                    falta.value = null
                }
            }
        }
        Spacer(Modifier.height(E.sm))

        BotonGrande(
            texto = if (lista) "Listo" else "Faltan ${pendientes.size}",
            activo = lista,
        ) { alTerminar(puestos.value) }
    }
}

private fun siguientePieza(
    flota: List<Pieza>,
    puestos: MutableState<List<Barco>>,
    enMano: MutableState<Pieza?>,
) {
    // Always chooses the first pending piece in fleet order, not the one after the piece just
    // placed.
    enMano.value = flota.firstOrNull { pieza -> puestos.value.none { it.pieza.id == pieza.id } }
}

/**
 * Ficha de un barco en la tira: se pinta con su largo real, queda atenuada
 * cuando ya está puesto y resaltada cuando es el elegido.
 */
@Composable
private fun FichaPieza(pieza: Pieza, hecho: Boolean, elegido: Boolean, alPulsar: () -> Unit) {
    val extra = LocalExtra.current
    val colores = MaterialTheme.colorScheme
    val forma = RoundedCornerShape(R.chico)
    Column(
        modifier = Modifier
            .background(
                if (elegido) colores.primary.copy(alpha = 0.18f) else colores.surfaceContainer,
                forma,
            )
            .border(
                if (elegido) 2.dp else 1.dp,
                if (elegido) colores.primary else colores.outlineVariant,
                forma,
            )
            .clickable(onClick = alPulsar)
            .padding(horizontal = E.sm, vertical = E.sm)
            .heightIn(min = 52.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Forma visual: una casilla por cada punto de largo.
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Draws one square per unit of length, so a piece with length 3 shows three 9 by 10 dp
            // squares.
            repeat(pieza.largo) {
                Box(
                    Modifier
                        .padding(end = 2.dp)
                        .width(9.dp)
                        .height(10.dp)
                        .background(
                            if (hecho) extra.tenue.copy(alpha = 0.4f) else extra.casco,
                            RoundedCornerShape(2.dp),
                        ),
                )
            }
        }
        Spacer(Modifier.height(E.xs))
        Text(
            text = pieza.nombre,
            color = if (hecho) extra.tenue else colores.onSurface,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
