/*
 * Two Compose screens set up a two-phone Bluetooth link, one for the phone that opens the game and
 * one for the phone that joins it. Each screen first checks whether Bluetooth is ready and whether
 * permissions are missing, then branches on enlace.estado. The inviting side asks the system to
 * make the phone discoverable and calls enlace.invitar once that dialog closes. The joining side
 * lists paired devices plus those found by a Buscador scan, and hands the chosen one to
 * enlace.unirse. On both screens a LaunchedEffect keyed on the state calls alConectar when it
 * becomes CONECTADO.
 */
package com.dorvoto.juegos.enlace

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dorvoto.juegos.diseno.Aviso
import com.dorvoto.juegos.diseno.BotonGrande
import com.dorvoto.juegos.diseno.BotonSuave
import com.dorvoto.juegos.diseno.E
import com.dorvoto.juegos.diseno.Pantalla
import com.dorvoto.juegos.diseno.R
import com.dorvoto.juegos.diseno.Seccion
import com.dorvoto.juegos.diseno.Tono
import com.dorvoto.juegos.diseno.LocalExtra

/** Pantalla del teléfono que abre la partida: se hace visible y espera a que el otro se conecte. */
@Composable
fun PantallaInvitar(enlace: Enlace, resumenReglas: String?, alVolver: () -> Unit, alConectar: () -> Unit) {
    val context = LocalContext.current
    val extra = LocalExtra.current
    // Becomes true once the permission dialog has returned, whatever the user chose, or at entry
    // when nothing was missing. The explanation branch depends on it, so the explanation never
    // appears before the first system request.
    var permisosPedidos by remember { mutableStateOf(false) }
    val lanzadorPermisos = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { permisosPedidos = true }
    // Both the "Abrir la partida" and "Hacer visible" buttons go through this launcher. As a
    // result, invitar runs when the discoverability dialog closes, not when the button is pressed.
    val lanzadorVisible = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { enlace.invitar(context) }	// acepte o no

    // Al entrar: pedir permisos si faltan; si ya están, se dan por pedidos.
    LaunchedEffect(Unit) {
        if (faltanPermisos(context)) lanzadorPermisos.launch(permisosBluetooth())
        else permisosPedidos = true
    }
    // Cuando el otro teléfono conecta, el estado cambia y seguimos con la partida.
    LaunchedEffect(enlace.estado) { if (enlace.estado == EstadoEnlace.CONECTADO) alConectar() }
    // Leaving this screen by any route, not just the back button, cuts a link that is not
    // connected yet; a connected one goes on to the game.
    DisposableEffect(Unit) { SoltarAlInvitar(enlace) }

    // Back calls cortar() whatever the current state, then alVolver().
    Pantalla(titulo = "Invitar", alVolver = { enlace.cortar(); alVolver() }) {
        // Branches are tried in order. With Bluetooth off and estado ERROR, for example, only the
        // enable prompt is shown.
        when {
            !bluetoothListo() -> {
                Aviso("El Bluetooth está apagado. Enciéndelo para jugar con otro teléfono.", Tono.MAL)
                Spacer(Modifier.height(E.md))
                BotonGrande("Encender Bluetooth") {
                    // Started without a result launcher, so this screen does not react to the
                    // user's answer directly.
                    context.startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
                }
            }
            // Missing permissions alone do not reach this branch. Until the first request returns,
            // the state-based branches below are shown instead.
            faltanPermisos(context) && permisosPedidos -> {
                ExplicacionPermisos(alPedir = { lanzadorPermisos.launch(permisosBluetooth()) })
            }
            enlace.estado == EstadoEnlace.ESPERANDO -> {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.height(22.dp))
                    Spacer(Modifier.padding(E.sm))
                    Text("Esperando al otro teléfono…", style = MaterialTheme.typography.titleMedium)
                }
                Spacer(Modifier.height(E.md))
                Text(
                    "En el otro teléfono: abre Juegos → Batalla Naval → «Unirme a una partida» y elige este teléfono de la lista.",
                    color = extra.tenue,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(E.lg))
                ResumenDeReglas(resumenReglas)
                Spacer(Modifier.height(E.lg))
                BotonSuave("Hacer visible este teléfono otra vez", Modifier.fillMaxWidth()) {
                    val visible = Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE)
                        .putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 120)
                    lanzadorVisible.launch(visible)
                }
            }
            enlace.estado == EstadoEnlace.ERROR -> {
                Aviso(enlace.mensajeError ?: "Algo salió mal.", Tono.MAL)
                Spacer(Modifier.height(E.md))
                // Retrying calls invitar directly, without asking again for discoverability.
                BotonGrande("Reintentar") { enlace.invitar(context) }
            }
            else -> {
                Text(
                    "Tu teléfono se va a hacer visible un par de minutos para que el otro lo encuentre.",
                    color = extra.tenue,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(E.lg))
                ResumenDeReglas(resumenReglas)
                Spacer(Modifier.height(E.lg))
                BotonGrande("Abrir la partida") {
                    val visible = Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE)
                        .putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 120)
                    lanzadorVisible.launch(visible)
                }
            }
        }
    }
}

/** Pantalla del teléfono que se une: lista los teléfonos emparejados y los cercanos, y se
 *  conecta al que se elija. */
@Composable
fun PantallaUnirse(enlace: Enlace, alVolver: () -> Unit, alConectar: () -> Unit) {
    val context = LocalContext.current
    val extra = LocalExtra.current
    // Remembered, so the same Buscador, and any scan it is running, survives recompositions of
    // this screen.
    val buscador = remember { Buscador(context) }
    // A snapshot list, so devices added from the scan callback recompose the rows.
    val aparatos = remember { mutableStateListOf<Aparato>() }
    var buscando by remember { mutableStateOf(false) }
    var permisosPedidos by remember { mutableStateOf(false) }
    val lanzadorPermisos = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { permisosPedidos = true }

    // Rebuilds the list from scratch: paired devices first, then each scan hit that is not already
    // present. The !in check uses Aparato's equals, so a paired device that the scan finds again
    // is not listed twice if they compare equal.
    fun refrescar() {
        aparatos.clear()
        aparatos.addAll(buscador.emparejados())
        buscando = true
        buscador.buscar(
            alEncontrar = { if (it !in aparatos) aparatos.add(it) },
            alTerminar = { buscando = false },
        )
    }

    // With Bluetooth off, no scan starts here. The user has to turn it on and press "Buscar otra
    // vez".
    LaunchedEffect(Unit) {
        if (faltanPermisos(context)) lanzadorPermisos.launch(permisosBluetooth())
        else if (bluetoothListo()) refrescar()
    }
    // Runs at entry with false, doing nothing, and again when the permission dialog returns. It
    // scans only if the permissions are now granted and Bluetooth is on.
    LaunchedEffect(permisosPedidos) {
        if (permisosPedidos && !faltanPermisos(context) && bluetoothListo()) refrescar()
    }
    LaunchedEffect(enlace.estado) { if (enlace.estado == EstadoEnlace.CONECTADO) alConectar() }
    // Discovery is stopped on dispose, so a scan doesn't keep running in the background after the
    // screen is gone; the link only if it is not connected.
    DisposableEffect(Unit) { SoltarAlUnirse(buscador, enlace) }

    // The subtitle follows buscando. Back stops the scan before cutting the link, the same order
    // elegir uses before connecting.
    Pantalla(titulo = "Unirme", subtitulo = if (buscando) "Buscando…" else null, alVolver = {
        buscador.parar(); enlace.cortar(); alVolver()
    }) {
        when {
            !bluetoothListo() -> {
                Aviso("El Bluetooth está apagado. Enciéndelo para jugar con otro teléfono.", Tono.MAL)
                Spacer(Modifier.height(E.md))
                BotonGrande("Encender Bluetooth") {
                    context.startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
                }
            }
            faltanPermisos(context) && permisosPedidos -> {
                ExplicacionPermisos(alPedir = { lanzadorPermisos.launch(permisosBluetooth()) })
            }
            enlace.estado == EstadoEnlace.CONECTANDO -> {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.height(22.dp))
                    Spacer(Modifier.padding(E.sm))
                    Text("Conectando…", style = MaterialTheme.typography.titleMedium)
                }
            }
            else -> {
                if (enlace.estado == EstadoEnlace.ERROR) {
                    Aviso(enlace.mensajeError ?: "No se pudo conectar.", Tono.MAL)
                    Spacer(Modifier.height(E.md))
                }
                Text(
                    "El otro teléfono tiene que estar en «Invitar», esperando.",
                    color = extra.tenue,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // partition keeps insertion order: paired devices in the order emparejados() gave
                // them, nearby ones in discovery order.
                val (enlazados, cercanos) = aparatos.partition { it.emparejado }
                if (enlazados.isNotEmpty()) {
                    Seccion("Ya emparejados")
                    enlazados.forEach { FilaAparato(it) { elegir(enlace, buscador, context, it) } }
                }
                if (cercanos.isNotEmpty()) {
                    Seccion("Cerca")
                    cercanos.forEach { FilaAparato(it) { elegir(enlace, buscador, context, it) } }
                }
                // The "nothing found" notice waits until the scan has finished. During a scan, an
                // empty list shows only the disabled button.
                if (aparatos.isEmpty() && !buscando) {
                    Spacer(Modifier.height(E.md))
                    Aviso("No se encontró ningún teléfono. Comprueba que el otro esté en «Invitar» y vuelve a buscar.", Tono.NORMAL)
                }
                Spacer(Modifier.height(E.lg))
                // Disabled while scanning, so this button cannot restart refrescar in the middle
                // of a scan.
                BotonSuave(
                    if (buscando) "Buscando…" else "Buscar otra vez",
                    Modifier.fillMaxWidth(),
                    activo = !buscando,
                ) { refrescar() }
            }
        }
    }
}

/**
 * The scan is stopped before connecting. If aparatoDe finds nothing for the address, unirse is not
 * called and the screen stays as it was.
 */
private fun elegir(enlace: Enlace, buscador: Buscador, contexto: Context, aparato: Aparato) {
    buscador.parar()
    buscador.aparatoDe(aparato.direccion)?.let { enlace.unirse(contexto, it) }
}

/**
 * The bottom padding comes before background, so the gap between rows is left uncoloured.
 * clickable comes before the inner padding, so the whole card, padding included, responds to a
 * tap.
 */
@Composable
private fun FilaAparato(aparato: Aparato, alPulsar: () -> Unit) {
    val forma = RoundedCornerShape(R.chico)
    val scheme = MaterialTheme.colorScheme
    Box(
        Modifier.fillMaxWidth()
            .padding(bottom = E.sm)
            .background(scheme.surfaceContainer, forma)
            .border(1.dp, scheme.outlineVariant, forma)
            .clickable(onClick = alPulsar)
            .heightIn(min = E.toqueMinimo)
            .padding(E.md),
        contentAlignment = Alignment.CenterStart,
    ) { Text(aparato.nombre, style = MaterialTheme.typography.titleMedium) }
}

/** Explica para qué hace falta el permiso antes de pedirlo al sistema. */
@Composable
private fun ExplicacionPermisos(alPedir: () -> Unit) {
    val extra = LocalExtra.current
    Column {
        Text("Hace falta un permiso", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(E.sm))
        Text(
            "Para que los dos teléfonos se encuentren por Bluetooth, Android pide permiso. " +
                "En los teléfonos con Android 11 o anterior ese permiso se llama «ubicación», aunque esta app " +
                "no mira dónde estás ni lo manda a ningún sitio: se usa solo para ver los teléfonos que tienes al lado.",
            color = extra.tenue,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(E.lg))
        // alPedir relaunches the same multi-permission request. Its callback sets permisosPedidos
        // again, and the screen re-evaluates faltanPermisos on the next recomposition.
        BotonGrande("Dar el permiso", alPulsar = alPedir)
    }
}

/** Muestra el resumen de las reglas elegidas; no muestra nada si está vacío. */
@Composable
private fun ResumenDeReglas(resumen: String?) {
    // A null, empty or whitespace-only summary returns before anything is drawn, so the heading
    // never appears without rules under it.
    if (resumen.isNullOrBlank()) return
    val extra = LocalExtra.current
    Column {
        Text("Reglas de esta partida", color = extra.tenue, style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(E.xs))
        Text(resumen, style = MaterialTheme.typography.bodyMedium)
    }
}
