/*
 * Reusable Compose pieces that read padding and corner sizes from E and R and colours from
 * LocalExtra and MaterialTheme, so a theme change reaches every screen built with them. Pantalla
 * draws a header row and then places the caller's content in a body column, where the cards,
 * buttons, notices and selectors are meant to go. None of the pieces holds state of its own.
 * Switches and selectors show the value they are given and report taps through callbacks, so the
 * caller must store the new value and recompose for anything to change on screen.
 */
package com.dorvoto.juegos.diseno

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Piezas de interfaz reutilizables, todas salen de los tokens ([E], [R],
 * [LocalExtra]/[MaterialTheme]). Son la forma normal de construir una pantalla:
 * [Pantalla] pone el esqueleto, [BotonGrande]/[Interruptor] las acciones.
 */

/**
 * Esqueleto de toda pantalla: fondo, cabecera y contenido. Lleva flecha de
 * volver a la izquierda si [alVolver] no es nulo y deja espacio para una
 * acción a la derecha. El contenido se apila en columna y, si [desplazable],
 * se desplaza entero.
 */
@Composable
fun Pantalla(
    titulo: String,
    alVolver: (() -> Unit)? = null,
    subtitulo: String? = null,
    desplazable: Boolean = true,
    accion: (@Composable () -> Unit)? = null,
    contenido: @Composable () -> Unit,
) {
    // The background goes on the outer column, so the header and the body share one fill across
    // the whole screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        // Cabecera.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = E.sm, vertical = E.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With no back action, a Spacer of width E.md takes the place of the touch box, so the
            // title still keeps clear of the left edge.
            if (alVolver != null) {
                // The box is E.toqueMinimo square and is itself the click target, so the tap area
                // is larger than the icon drawn in its centre.
                Box(
                    modifier = Modifier.size(E.toqueMinimo).clickable(onClick = alVolver),
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon has no visible text, so the content description is what
                    // accessibility services read aloud.
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Volver",
                        tint = MaterialTheme.colorScheme.onSurface,
                    )
                }
            } else {
                Spacer(Modifier.width(E.md))
            }
            // Weighted children are measured after the unweighted ones, so the back box and the
            // action keep their width and a long title wraps inside whatever width remains.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = titulo, style = MaterialTheme.typography.titleLarge)
                if (subtitulo != null) {
                    Text(
                        text = subtitulo,
                        color = LocalExtra.current.tenue,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            // The optional action sits at the right edge. The Spacer after it keeps a gap of E.sm
            // from the edge whether or not an action is present.
            accion?.invoke()
            Spacer(Modifier.width(E.sm))
        }

        // Cuerpo.
        val cuerpo = Modifier.fillMaxSize().padding(horizontal = E.bordePantalla)
        if (desplazable) {
            // Everything the caller passes scrolls as one block. Content that scrolls vertically
            // by itself, such as a lazy list, needs desplazable = false, because Compose rejects a
            // vertical scroller measured with unbounded height.
            Column(modifier = cuerpo.verticalScroll(rememberScrollState())) {
                contenido()
                // This extra space at the end exists only in scroll mode, so the last item can be
                // scrolled up away from the bottom edge.
                Spacer(Modifier.height(E.xxl))
            }
        } else {
            Column(modifier = cuerpo) { contenido() }
        }
    }
}

/** El botón de acción principal: llena el ancho y es grande para pulsar con prisa. */
@Composable
fun BotonGrande(texto: String, modifier: Modifier = Modifier, activo: Boolean = true, alPulsar: () -> Unit) {
    // fillMaxWidth comes after the caller's modifier, so padding passed in shrinks the button from
    // outside while its width still fills the parent. The height is only a minimum, so a label
    // that wraps makes the button taller.
    Button(
        onClick = alPulsar,
        enabled = activo,
        modifier = modifier.fillMaxWidth().heightIn(min = E.toqueMinimo),
        shape = RoundedCornerShape(R.medio),
        colors = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.primary,
            contentColor = MaterialTheme.colorScheme.onPrimary,
        ),
    ) {
        Text(text = texto, style = MaterialTheme.typography.labelLarge)
    }
}

/** La acción secundaria: borde sutil, sin competir con la principal. */
@Composable
fun BotonSuave(texto: String, modifier: Modifier = Modifier, activo: Boolean = true, alPulsar: () -> Unit) {
    // Unlike BotonGrande there is no fillMaxWidth, so the button is as wide as its label unless
    // the caller's modifier sets a width.
    OutlinedButton(
        onClick = alPulsar,
        enabled = activo,
        modifier = modifier.heightIn(min = E.toqueMinimo),
        shape = RoundedCornerShape(R.medio),
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = MaterialTheme.colorScheme.onSurface,
        ),
    ) {
        Text(text = texto, style = MaterialTheme.typography.labelLarge)
    }
}

/** Contenedor de agrupación: fondo ligeramente elevado y un borde de la casa. */
@Composable
fun Tarjeta(
    modifier: Modifier = Modifier,
    alPulsar: (() -> Unit)? = null,
    relleno: PaddingValues = PaddingValues(E.md),
    contenido: @Composable () -> Unit,
) {
    // One shape serves both the background and the border, so the outline follows the same rounded
    // corners as the fill.
    val forma = RoundedCornerShape(R.medio)
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceContainer, forma)
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, forma)
            .then(if (alPulsar != null) Modifier.clickable(onClick = alPulsar) else Modifier)
            .padding(relleno),
    ) {
        contenido()
    }
}

/**
 * Mensaje de estado o de error, en el color de su tono sobre un fondo del
 * mismo color atenuado.
 */
@Composable
fun Aviso(texto: String, tono: Tono = Tono.NORMAL, modifier: Modifier = Modifier) {
    val extra = LocalExtra.current
    // Each tone selects one colour, which the box then uses at three strengths.
    val color = when (tono) {
        Tono.NORMAL -> MaterialTheme.colorScheme.onSurfaceVariant
        Tono.BIEN -> extra.bien
        Tono.MAL -> MaterialTheme.colorScheme.error
    }
    val forma = RoundedCornerShape(R.chico)
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(color.copy(alpha = 0.12f), forma)
            .border(1.dp, color.copy(alpha = 0.35f), forma)
            .padding(E.md),
    ) {
        Text(text = texto, color = color, style = MaterialTheme.typography.bodyMedium)
    }
}

/** Una opción en forma de fila con interruptor. Toda la fila pulsa el interruptor. */
@Composable
fun Interruptor(
    titulo: String,
    explicacion: String,
    encendido: Boolean,
    activo: Boolean = true,
    alCambiar: (Boolean) -> Unit,
) {
    // The row sends the opposite of the encendido it received. If the caller ignores the callback
    // and does not update encendido, every tap sends the same value again. When activo is false,
    // row taps are off and the Switch is disabled as well.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = E.toqueMinimo)
            .clickable(enabled = activo) { alCambiar(!encendido) }
            .padding(vertical = E.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f).padding(end = E.md)) {
            Text(
                text = titulo,
                color = if (activo) MaterialTheme.colorScheme.onSurface else LocalExtra.current.tenue,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(text = explicacion, color = LocalExtra.current.tenue, style = MaterialTheme.typography.bodyMedium)
        }
        // The Switch reports its new value to the same callback, so a tap on the row and a tap on
        // the switch give the caller the same argument.
        Switch(checked = encendido, onCheckedChange = alCambiar, enabled = activo)
    }
}

/** Selector de elección única, estilo pastillas. */
@Composable
fun <T> Eleccion(opciones: List<T>, elegida: T, etiqueta: (T) -> String, alElegir: (T) -> Unit) {
    // Every pill gets weight 1, so all pills are the same width whatever their labels, and more
    // options make each one narrower. Top alignment keeps pills lined up when one label wraps onto
    // two lines.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(E.sm),
        verticalAlignment = Alignment.Top,
    ) {
        for (opcion in opciones) {
            // Selection is checked with ==, so an option that equals elegida is marked. If elegida
            // equals none of the options, no pill is marked.
            val marcada = opcion == elegida
            // The fill fades between primary and surfaceContainerHigh when the selection changes
            // instead of switching at once.
            val fondo by animateColorAsState(
                targetValue = if (marcada) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.surfaceContainerHigh
                },
                label = "fondo",
            )
            val forma = RoundedCornerShape(R.pastilla)
            Box(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp)
                    .background(fondo, forma)
                    .border(
                        width = 1.dp,
                        color = if (marcada) Color.Transparent else MaterialTheme.colorScheme.outlineVariant,
                        shape = forma,
                    )
                    .clickable { alElegir(opcion) }
                    .padding(horizontal = E.sm),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = etiqueta(opcion),
                    color = if (marcada) {
                        MaterialTheme.colorScheme.onPrimary
                    } else {
                        MaterialTheme.colorScheme.onSurface
                    },
                    style = MaterialTheme.typography.labelLarge,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/** Encabezado sutil de una sección dentro del cuerpo (MAYÚSCULAS en tenue). */
@Composable
fun Seccion(texto: String, modifier: Modifier = Modifier) {
    // Kotlin's uppercase() does not depend on the locale, so the header text comes out the same on
    // every device.
    Text(
        text = texto.uppercase(),
        color = LocalExtra.current.tenue,
        style = MaterialTheme.typography.labelMedium,
        modifier = modifier.padding(top = E.lg, bottom = E.sm),
    )
}

/** Superficie raíz: pinta el fondo del esquema y deja el resto transparente. */
@Composable
fun Fondo(contenido: @Composable () -> Unit) {
    // material3 Surface also sets the content colour that matches its background, so Text inside
    // picks a readable default colour without setting one.
    androidx.compose.material3.Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
        contenido()
    }
}
