/*
 * Draws the play screen of a naval battle and turns taps into shots on a shared Partida, which
 * holds every piece of game state. Two LaunchedEffects drive things that no tap starts: one saves
 * the result once the phase reaches FIN, and the other runs the machine's move after a pause. The
 * surrender dialog can save the result first and then calls alSalir. Cartel, Marcador and Final
 * only read Partida. Only the firing button and the dialog's confirm button change it.
 */
package com.dorvoto.juegos.batallanaval

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.dorvoto.juegos.Guardado
import com.dorvoto.juegos.diseno.E
import com.dorvoto.juegos.diseno.R
import com.dorvoto.juegos.diseno.Tono
import com.dorvoto.juegos.diseno.Aviso
import com.dorvoto.juegos.diseno.BotonGrande
import com.dorvoto.juegos.diseno.BotonSuave
import com.dorvoto.juegos.diseno.Pantalla
import com.dorvoto.juegos.diseno.Tarjeta
import com.dorvoto.juegos.diseno.LocalExtra
import com.dorvoto.juegos.diseno.Coordenada

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * La pantalla donde se libra la batalla.
 *
 * - Arriba el cartel con el aviso grande, lo último que hizo el otro y los marcadores.
 * - Dos mares: ARRIBA el del rival (tu radar, con tus disparos) y ABAJO el tuyo
 *   (tus barcos y los disparos que recibes).
 * - Al final, el parte de batalla con los últimos disparos.
 */
@Composable
fun PantallaJugar(
    partida: Partida,
    guardado: Guardado,
    alSalir: () -> Unit,
    alRevancha: (() -> Unit)? = null,
) {
    val extra = LocalExtra.current
    val colores = MaterialTheme.colorScheme
    // Selected target index on the rival board, or null when nothing is chosen. It is cleared
    // after each shot and ignored outside JUGANDO.
    var casillaElegida by remember { mutableStateOf<Int?>(null) }
    var dialogoRendirse by remember { mutableStateOf(false) }
    var avisoYaDisparado by remember { mutableStateOf(false) }
    // Para que el resultado se guarde justo una vez al terminar.
    var guardada by remember { mutableStateOf(false) }

    // Keyed on the phase, so the effect runs again on every phase change. The flag is set before
    // the IO save starts, so a relaunch or a surrender save that already happened cannot write the
    // result a second time.
    LaunchedEffect(partida.fase) {
        if (partida.fase == Fase.FIN && !guardada) {
            guardada = true
            withContext(Dispatchers.IO) {
                guardarResultado(guardado, partida)
            }
        }
    }

    // La maquina "piensa": un pequeño retardo para que se note el turno del otro.
    // Keyed on the number of shots too: with "Si aciertas, repites" the machine keeps the turn
    // after a hit, and only the new shot in `parte` starts its next one.
    LaunchedEffect(partida.rivalPensando, partida.fase, partida.parte.size) {
        // Any key change cancels a pending delay and restarts the effect with fresh values. The
        // machine moves only about 750 ms after the last relevant change, and only in machine mode
        // during JUGANDO.
        if (partida.modo == Modo.MAQUINA && partida.rivalPensando && partida.fase == Fase.JUGANDO) {
            delay(750)
            partida.turnoDeLaMaquina()
        }
    }

    // Subtitle: the difficulty label against the machine. Over Bluetooth it shows the peer's name,
    // or "Por Bluetooth" when there is no link or no name.
    val rotuloModo = when (partida.modo) {
        Modo.MAQUINA -> partida.nivel.etiqueta
        Modo.BLUETOOTH -> partida.enlace?.nombreDelOtro ?: "Por Bluetooth"
    }

    // Back does not leave directly. It opens the dialog, which decides whether leaving counts as a
    // surrender.
    Pantalla(
        titulo = "Batalla Naval",
        alVolver = { dialogoRendirse = true },
        subtitulo = rotuloModo,
        desplazable = false,
    ) {
        // The column scrolls by itself, so both boards, the end panel and the log can exceed the
        // screen height.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
        ) {
            Cartel(partida)

            Spacer(Modifier.height(E.md))

            // ===== MAR DEL ENEMIGO ( arriba ) ======================================
            // El radar: donde has disparado y qué ha salido. Al final se ven aquí los
            // barcos que escondía.
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    if (partida.fase == Fase.FIN) "SU FLOTA" else "SU MAR",
                    Modifier.padding(end = E.sm),
                    style = MaterialTheme.typography.labelMedium,
                    color = extra.tenue,
                )
                // Según las opciones de la partida se ve qué barcos se hundieron o solo cuántos.
                if (partida.op.decirCualSeHundio) {
                    // Shows which of the rival's ships are sunk only when the match options allow
                    // it. Otherwise it shows a bare count such as "Hundidos 2 de 5".
                    TiraDeFlota(piezas = partida.op.flota.piezas(), hundidas = partida.susBarcosHundidos())
                } else {
                    Text(
                        "Hundidos ${partida.miRadar.cuantosHundidos} de ${partida.op.flota.piezas().size}",
                        style = MaterialTheme.typography.labelMedium,
                        color = extra.tenue,
                    )
                }
            }
            Spacer(Modifier.height(E.xs))
            // The painter is remembered per Partida, so the same lambda survives recompositions.
            // It reads miRadar when called, so it still shows current marks. Each Marca maps to
            // the Pinta of the same name.
            Tablero(
                pintaDe = remember(partida) {
                    { indice: Int ->
                        when (partida.miRadar.marca(indice)) {
                            Marca.NADA -> Pinta.MAR
                            Marca.AGUA -> Pinta.AGUA
                            Marca.TOCADO -> Pinta.TOCADO
                            Marca.HUNDIDO -> Pinta.HUNDIDO
                        }
                    }
                },
                // Al final se ven aquí sus barcos.
                barcosVisibles = if (partida.fase == Fase.FIN) partida.flotaDelRival ?: emptyList() else emptyList(),
                apuntada = if (partida.fase == Fase.JUGANDO) casillaElegida else null,
                ultimo = partida.ultimaMia,
                alTocar = if (partida.fase == Fase.JUGANDO) { indice: Int ->
                    if (partida.miRadar.yaDisparado(indice)) {
                        avisoYaDisparado = true
                    } else {
                        avisoYaDisparado = false
                        casillaElegida = indice
                    }
                } else null,
            )

            // Stays visible until the next tap on an unshot cell.
            if (avisoYaDisparado) {
                Spacer(Modifier.height(E.sm))
                Aviso("Ahí ya disparaste. Elige otra casilla.", tono = Tono.NORMAL)
            }

            Spacer(Modifier.height(E.md))

            // ===== DISPARAR =========================================================
            if (partida.fase == Fase.JUGANDO) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier
                            .heightIn(min = E.toqueMinimo)
                            .padding(end = E.md),
                        contentAlignment = Alignment.Center
                    ) {
                        // Shows the chosen cell's name in the primary colour, or a muted dash when
                        // nothing is chosen.
                        Text(
                            casillaElegida?.let { nombreCasilla(it) } ?: "—",
                            style = Coordenada,
                            color = if (casillaElegida != null) colores.primary else extra.tenue
                        )
                    }
                    // El resto del ancho para el boton de disparar.
                    BotonGrande(
                        texto = when {
                            // The turn check comes first, so a selection made during the rival's
                            // turn still reads "No es tu turno".
                            !partida.miTurno -> "No es tu turno"
                            casillaElegida == null -> "Toca una casilla"
                            else -> "Disparar"
                        },
                        activo = casillaElegida?.let { partida.puedoDisparar(it) } ?: false,
                        alPulsar = {
                            casillaElegida?.let {
                                // The selection is dropped after firing, so every shot needs a new
                                // tap.
                                partida.disparar(it)
                                casillaElegida = null
                            }
                        },
                        modifier = Modifier.weight(1f)
                    )
                }
                Spacer(Modifier.height(E.md))
            }

            // ===== MAR PROPIO =======================================================
            // Abajo tu mar, con tu flota y los barcos que te han hundido.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "TU MAR",
                    Modifier.padding(end = E.sm),
                    style = MaterialTheme.typography.labelMedium,
                    color = extra.tenue,
                )
                TiraDeFlota(
                    piezas = partida.op.flota.piezas(),
                    hundidas = partida.misBarcosHundidos(),
                )
            }
            Spacer(Modifier.height(E.xs))
            // The own board uses marcaPropia on miMar and passes no alTocar, so no tap handler is
            // given.
            Tablero(
                pintaDe = remember(partida) {
                    { indice: Int ->
                        when (partida.miMar.marcaPropia(indice)) {
                            Marca.NADA -> Pinta.MAR
                            Marca.AGUA -> Pinta.AGUA
                            Marca.TOCADO -> Pinta.TOCADO
                            Marca.HUNDIDO -> Pinta.HUNDIDO
                        }
                    }
                },
                barcosVisibles = partida.miMar.barcos,
                barcosHundidos = partida.miMar.barcos.filter { partida.miMar.estaHundido(it) }.flatMap { it.casillas }.toSet(),
                ultimo = partida.ultimaSuya,
            )

            // The end panel appears only at FIN, between the two boards and the log.
            if (partida.fase == Fase.FIN) {
                Spacer(Modifier.height(E.lg))
                Final(partida, alSalir, alRevancha)
            }

            Spacer(Modifier.height(E.lg))

            // ===== PARTE (registro) =================================================
            Text("Parte de batalla", style = MaterialTheme.typography.labelMedium, color = extra.tenue)
            Spacer(Modifier.height(E.xs))
            Tarjeta {
                Column {
                    // The placeholder shows only with an empty log. Otherwise the lines below fill
                    // the card.
                    if (partida.parte.isEmpty()) {
                        Text("Todavía no ha disparado nadie.", style = MaterialTheme.typography.bodyMedium, color = extra.tenue)
                    }
                    // Newest first, capped at 30 entries. With 45 shots, it lists shots 45 down to
                    // 16.
                    partida.parte.reversed().take(30).forEach { linea ->
                        Row(Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.Top) {
                            // Labels each line by side: "Tú" in the primary colour for the
                            // player's own shots, "Él" muted for the rival's.
                            Text(
                                if (linea.mia) "Tú" else "Él",
                                Modifier.padding(end = E.sm),
                                color = if (linea.mia) colores.primary else extra.tenue,
                                style = MaterialTheme.typography.labelMedium,
                            )
                            Text(linea.texto, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }

            Spacer(Modifier.height(E.xxl))
        }
    }

    // Title and text depend on the phase. After FIN, confirming only leaves. Before FIN,
    // confirming counts as a loss.
    if (dialogoRendirse) {
        AlertDialog(
            onDismissRequest = { dialogoRendirse = false },
            title = { Text(if (partida.fase == Fase.FIN) "Salir" else "¿Dejar la partida?") },
            text = {
                Text(
                    if (partida.fase == Fase.FIN) "Vuelves a la lista de juegos."
                    else "La partida se da por perdida."
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    dialogoRendirse = false
                    if (partida.fase != Fase.FIN) {
                        // The flag is raised before the direct save, so the FIN effect finds it
                        // set and does not save again.
                        partida.rendirse()
                        // Se guarda aquí: la pantalla se va antes de que el efecto de FIN corra.
                        guardada = true
                        guardarResultado(guardado, partida)
                    }
                    alSalir()
                }) { etiquetaConfirmar() }
            },
            dismissButton = {
                TextButton(onClick = { dialogoRendirse = false }) { etiquetaCancelar() }
            },
        )
    }
}

/** Anota la partida terminada en el historial de Batalla Naval. */
internal fun guardarResultado(guardado: Guardado, partida: Partida) {
    // Files the match under the key "batalla-naval", using whatever record Partida.paraGuardar
    // builds.
    guardado.guardarPartida(partida.paraGuardar("batalla-naval"))
}

// Los textos de los botones del diálogo de salida.
@Composable
private fun RowScope.etiquetaConfirmar() = EtiquetasDialogoSalida.salir(this)

/**
 * The cancel button only closes the dialog and leaves the match untouched.
 */
@Composable
private fun RowScope.etiquetaCancelar() = EtiquetasDialogoSalida.seguir(this)

/** El aviso grande, lo último que hizo el otro y los marcadores. */
@Composable
private fun Cartel(partida: Partida) {
    val extra = LocalExtra.current
    val colores = MaterialTheme.colorScheme
    val redondo = RoundedCornerShape(R.medio)
    // Combined with JUGANDO, so the turn colour never shows once the match has ended.
    val miTurno = partida.miTurno && partida.fase == Fase.JUGANDO

    // El color del cartel: victoria, derrota, tu turno o el del otro.
    val acento = when {
        partida.fase == Fase.FIN && partida.desenlace == Desenlace.GANE -> extra.bien
        partida.fase == Fase.FIN -> colores.error
        miTurno -> colores.primary
        else -> colores.outline
    }

    // The fill (alpha 0.13) and the border (alpha 0.4) come from the same accent, so the whole
    // banner changes colour together.
    Box(
        Modifier
            .fillMaxWidth()
            .background(acento.copy(alpha = 0.13f), redondo)
            .border(1.dp, acento.copy(alpha = 0.4f), redondo)
            .padding(E.md)
    ) {
        Column {
            // El aviso grande.
            Text(
                partida.aviso.ifBlank { "—" },
                style = MaterialTheme.typography.titleLarge,
                color = acento,
            )
            // Lo último que hizo el otro, mientras dura la partida.
            partida.loQueHizoElOtro.takeIf { it.isNotBlank() && partida.fase != Fase.FIN }?.let {
                Text(it, style = MaterialTheme.typography.bodyMedium, color = extra.tenue)
            }

            Spacer(Modifier.height(E.sm))

            // Los dos marcadores.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // Both scores share casillasTotales as the total. With leHeDado 5 and
                // casillasTotales 17, the left one reads "5 de 17".
                Marcador("Le has dado", partida.leHeDado, partida.casillasTotales)
                Marcador("Te han dado", partida.meHanDado, partida.casillasTotales)
            }
        }
    }
}

@Composable
private fun Marcador(titulo: String, cuantos: Int, total: Int) {
    val extra = LocalExtra.current
    Column {
        Text(titulo, style = MaterialTheme.typography.labelMedium, color = extra.tenue)
        Text(
            "$cuantos de $total",
            style = MaterialTheme.typography.titleMedium,
        )
    }
}

@Composable
private fun Final(partida: Partida, alSalir: () -> Unit, alRevancha: (() -> Unit)?) {
    val extra = LocalExtra.current
    Column {
        Text(
            when (partida.desenlace) {
                Desenlace.GANE -> "Hundiste toda su flota."
                Desenlace.PERDI -> "Te hundieron toda la flota."
                else -> "Dejaste la partida."
            },
            Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(E.sm))
        Text(
            "Arriba puedes ver dónde tenía los barcos.",
            Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
            color = extra.tenue,
        )
        // Solo si se pudo comprobar la flota que el rival declaró al empezar.
        AnimatedVisibility(visible = partida.huellaDelRivalCuadra != null) {
            Column {
                Spacer(Modifier.height(E.md))
                if (partida.huellaDelRivalCuadra == true) {
                    Aviso(
                        "Comprobado: sus barcos son los que declaró al empezar.",
                        tono = Tono.BIEN,
                    )
                } else {
                    Aviso(
                        "Cuidado: los barcos que enseñó NO son los que declaró al empezar la partida.",
                        tono = Tono.MAL,
                    )
                }
            }
        }
        Spacer(Modifier.height(E.md))
        // The rematch button appears only when the caller supplies a callback.
        if (alRevancha != null) {
            BotonGrande("Otra", alPulsar = alRevancha)
            Spacer(Modifier.height(E.sm))
        }
        // Leaving from here skips the dialog and just calls alSalir. The result was already saved
        // by the FIN effect.
        BotonSuave("Salir", alPulsar = alSalir, modifier = Modifier.fillMaxWidth())
    }
}
