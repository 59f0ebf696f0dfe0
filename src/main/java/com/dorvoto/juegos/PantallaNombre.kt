/*
 * A Compose screen that collects a player name, used both for the first prompt (nombreActual null)
 * and for later edits. The typed text lives in remembered local state seeded from nombreActual. A
 * trimmed length of at least two enables the button and the keyboard Done action, and both pass
 * the trimmed text to alGuardar. The title, helper text and button label change depending on
 * whether nombreActual is null. An error line appears only while non-blank input is still too
 * short.
 */
package com.dorvoto.juegos

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization

import com.dorvoto.juegos.diseno.BotonGrande
import com.dorvoto.juegos.diseno.E
import com.dorvoto.juegos.diseno.Pantalla
import com.dorvoto.juegos.diseno.LocalExtra

/**
 * Pide el nombre del jugador en el primer arranque, o deja cambiarlo después. No hay registro
 * ni cuenta: el nombre solo se guarda en este teléfono.
 */
@Composable
fun PantallaNombre(nombreActual: String?, alVolver: (() -> Unit)? = null, alGuardar: (String) -> Unit) {
    // This is seeded once from nombreActual, and remember has no key, so a later change to
    // nombreActual does not overwrite what the user has typed.
    var nombre by remember { mutableStateOf(nombreActual.orEmpty()) }
    val extra = LocalExtra.current
    // Validity counts trimmed characters: " A " trims to "A", length 1, so it is invalid, while
    // "Al" passes.
    val valido = nombre.trim().length >= 2

    Pantalla(
        titulo = if (nombreActual == null) "¿Cómo te llamas?" else "Tu nombre",
        alVolver = alVolver,
    ) {
        Text(
            if (nombreActual == null) "Para saber contra quién juega el otro, y para encabezar tus partidas."
            else "Así te ve el otro jugador cuando juegan por Bluetooth.",
            color = extra.tenue, style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(Modifier.height(E.lg))
        // onValueChange ignores any edit that would exceed 24 characters instead of truncating it,
        // so a 30-character paste leaves the field unchanged.
        OutlinedTextField(
            value = nombre,
            onValueChange = { if (it.length <= 24) nombre = it },
            modifier = Modifier.fillMaxWidth().heightIn(min = E.toqueMinimo),
            label = { Text("Nombre") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { if (valido) alGuardar(nombre.trim()) }),
        )
        Spacer(Modifier.height(E.md))
        Text(
            "Se guarda en este teléfono y no sale de aquí. Esta app no tiene cuentas ni manda nada a ningún servidor: solo se conecta a internet para ver si hay una versión nueva.",
            color = extra.tenue, style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(E.xl))
        // activo keeps the button disabled while the name is invalid; the Done action in
        // keyboardActions above checks valido itself, since that path has no such gate.
        BotonGrande(if (nombreActual == null) "Empezar" else "Guardar", activo = valido) {
            alGuardar(nombre.trim())
        }
        // Blank input shows no error, so the empty first-run field stays quiet, while a single
        // letter such as "A" triggers the message.
        if (!valido && nombre.isNotBlank()) {
            Spacer(Modifier.height(E.sm))
            Text(
                "Escribe al menos dos letras.",
                color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
