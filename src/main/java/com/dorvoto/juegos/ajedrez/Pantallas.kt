package com.dorvoto.juegos.ajedrez

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.dorvoto.juegos.diseno.E
import com.dorvoto.juegos.diseno.Eleccion
import com.dorvoto.juegos.diseno.localExtra

/** Elige el tiempo entre los atajos o escribiendo minutos y segundos a mano. */
@Composable
private fun ElegirTiempo(
    modo: ModoReloj,
    atajos: List<Int>,
    enPalabras: (Int) -> String,
    alElegir: (Int) -> Unit,
) {
    val t = localExtra.current
    // Arranca del tercer atajo y vuelve a él cada vez que cambia el modo.
    var min by remember(modo) { mutableStateOf((atajos[2] / 60).toString()) }
    // Needs at least three atajos; with fewer, atajos[2] throws. Example: 185 starts as 3 minutes
    // and 5 seconds.
    var seg by remember(modo) { mutableStateOf((atajos[2] % 60).toString()) }
    // An empty box counts as 0, so clearing both gives a total of 0 seconds.
    val total = (min.toIntOrNull() ?: 0) * 60 + (seg.toIntOrNull() ?: 0)

    // Runs on the first composition and again whenever the total changes, so the caller always
    // holds the current value, including 0 when both boxes are empty.
    LaunchedEffect(total) { alElegir(total) }

    // Picking a shortcut splits it back into the two boxes, and the effect above then reports the
    // new total.
    Eleccion(atajos, total, enPalabras) { v -> min = (v / 60).toString(); seg = (v % 60).toString() }
    Spacer(Modifier.height(E.md))
    Text(
        "O escribe el que quieras",
        color = t.tenue,
        style = MaterialTheme.typography.bodyMedium,
    )
    Spacer(Modifier.height(E.sm))

    // Minutos y segundos uno al lado del otro.
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With 180 minutes and 59 seconds, the total can reach at most 10859 seconds.
        CasillaDeNumero(min, "Minutos", 180) { min = it }
        Spacer(Modifier.width(E.sm))
        CasillaDeNumero(seg, "Segundos", 59) { seg = it }
    }
}

/** Solo deja escribir números en el rango válido. */
@Composable
private fun CasillaDeNumero(
    valor: String,
    etiqueta: String,
    tope: Int,
    alCambiar: (String) -> Unit,
) {
    OutlinedTextField(
        value = valor,
        onValueChange = { nuevo ->
            val digitos = nuevo.filter { it.isDigit() }.take(4)
            when {
                digitos.isEmpty() -> alCambiar("")
                // Keeps only values up to the cap. With cap 59, "75" is dropped and the box keeps
                // its previous text.
                digitos.toIntOrNull()?.let { it <= tope } == true -> alCambiar(digitos)
                else -> Unit  // Se ignora en silencio.
            }
        },
        modifier = Modifier.width(120.dp).heightIn(min = E.toqueMinimo),
        label = { Text(etiqueta) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
    )
}
