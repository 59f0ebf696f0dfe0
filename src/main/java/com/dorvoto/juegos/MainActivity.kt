/*
 * Hosts both games in one activity: MainActivity sets the Compose content, and App keeps a single
 * Donde value that decides which screen is drawn. App reads the stored name and the Batalla Naval
 * summary off the main thread, shows a blank surface until the name is read, and sends users with
 * no name to the name screen. Screens change Donde through their callbacks. The Bluetooth screens
 * share one Enlace, greet the other phone with hola, and then build a Partida or PartidaMuros tied
 * to that link. Leaving a Bluetooth flow cuts the link, and bumping contador reloads the summary
 * after games end or are deleted.
 */
package com.dorvoto.juegos

import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.dorvoto.juegos.batallanaval.Modo
import com.dorvoto.juegos.batallanaval.Nivel
import com.dorvoto.juegos.batallanaval.Opciones
import com.dorvoto.juegos.batallanaval.PantallaColocar
import com.dorvoto.juegos.batallanaval.PantallaInicioBN
import com.dorvoto.juegos.batallanaval.PantallaJugar
import com.dorvoto.juegos.batallanaval.PantallaReglasBN
import com.dorvoto.juegos.batallanaval.Partida
import com.dorvoto.juegos.diseno.TemaJuegos
import com.dorvoto.juegos.enlace.Enlace
import com.dorvoto.juegos.enlace.PantallaInvitar
import com.dorvoto.juegos.enlace.PantallaUnirse
import com.dorvoto.juegos.enlace.hola
import com.dorvoto.juegos.muros.ModoMuros
import com.dorvoto.juegos.muros.PantallaInicioMuros
import com.dorvoto.juegos.muros.PantallaJugarMuros
import com.dorvoto.juegos.muros.PantallaReglasMuros
import com.dorvoto.juegos.muros.PartidaMuros
import com.dorvoto.juegos.muros.Tamano
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    override fun onCreate(guardado: Bundle?) {
        super.onCreate(guardado)
        enableEdgeToEdge()
        // The whole UI is App inside the app theme; all navigation happens inside it, not through
        // other activities.
        setContent { TemaJuegos { App() } }
    }

    override fun onResume() {
        super.onResume()
        // Runs every time the activity returns to the foreground, not only on first creation.
        Actualizador.alAbrir(this)
    }
}

/* --- Todos los juegos en un solo programa --- */

@Composable
fun App(modifier: Modifier = Modifier) {
    // Guardado takes the application context from this, so holding it in remember does not hold
    // the activity.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val guardado = remember { Guardado(context) }

    /* El nombre (puede faltar) y el resumen del historial. */
    val nombre = remember { mutableStateOf<String?>(null) }
    // Needed because nombre is null both before loading and when no name was ever saved; only this
    // flag tells the two cases apart.
    val leido = remember { mutableStateOf(false) }
    val resumen = remember { mutableStateOf(Resumen()) }
    // Carries no data of its own: incrementing it is the only way to make the summary effect below
    // run again.
    val contador = remember { mutableStateOf(0) }

    LaunchedEffect(Unit) {
        // Reads the name on the IO dispatcher, then marks it read back on the composition's
        // dispatcher, so leido never turns true before nombre holds the loaded value.
        nombre.value = withContext(Dispatchers.IO) { obtenerNombre(guardado) }
        leido.value = true
    }
    LaunchedEffect(contador.value, leido.value) {
        // Keyed on both values: the first run, before the name is read, does nothing; it runs
        // again when leido flips to true and again on each contador bump.
        if (leido.value) resumen.value = withContext(Dispatchers.IO) { obtenerResumen(guardado) }
    }

    // Every screen switch is a write to this one state; the when in the Surface below redraws the
    // matching screen.
    val donde = remember { mutableStateOf<Donde>(Donde.Cartelera) }
    val partidaEnCurso = remember { mutableStateOf<Partida?>(null) }
    // A single link object serves both games and every Bluetooth screen, so cutting it in any
    // branch ends whatever connection is open.
    val enlace = remember { Enlace() }
    // The effect is keyed on Unit, so whatever CortarEnlace returns is disposed only when App
    // leaves the composition.
    DisposableEffect(Unit) { CortarEnlace(enlace) }
    // Set to false on the inviting side and true on the joining side. For Batalla Naval it is
    // combined with Modo.MAQUINA into Partida's last argument.
    val invitado = remember { mutableStateOf(false) }   // ¿jugamos por Bluetooth estando invitados?
    /* Las opciones de Batalla Naval y la partida de Muros. */
    val opcionesPropias = remember { mutableStateOf(Opciones()) }
    // Null whenever no Muros game is running; the JugandoMuros branch treats null as a reason to
    // return to the menu.
    val partidaMuros = remember { mutableStateOf<PartidaMuros?>(null) }
    /* Y el tamaño elegido para una partida de Muros que se va a invitar. */
    val tamano = remember { mutableStateOf(Tamano.NORMAL) }

    /* El botón de volver del teléfono; en la Cartelera no actúa. */
    val alAtras = remember(enlace) {
        {
            // The when covers every Donde case, so adding a new screen forces a decision here
            // about what back does there.
            when (val d = donde.value) {
                is Donde.Jugando -> { /* En una partida no se sale por accidente. */ }
                // With no name saved, back does nothing here, yet the handler is enabled, so the
                // system back is swallowed and the name screen cannot be skipped.
                Donde.Nombre     -> { if (nombre.value != null) donde.value = Donde.Cartelera }
                Donde.InicioBN, Donde.InicioMuros -> donde.value = Donde.Cartelera
                Donde.JugandoMuros -> { /* En una partida no se sale por accidente. */ }
                // The rules screen also cuts the link; that is harmless when none is open, because
                // the same Enlace is cut on every exit.
                Donde.ReglasMuros, Donde.InvitarMuros, Donde.UnirseMuros -> {
                    enlace.cortar()
                    donde.value = Donde.InicioMuros
                }
                Donde.Cartelera, Donde.Partidas,
                /* Al salir de colocar la flota, de las reglas o de la sala de
                   invitar se cierra el Bluetooth si lo hubiera. */
                Donde.ReglasBN, Donde.Invitar, Donde.Unirse, is Donde.Colocar -> {
                    // The history screen opens no link, so it only bumps contador to reload the
                    // summary in case games were deleted there.
                    if (d is Donde.Partidas) {
                        contador.value++          // por si se borró alguna
                        donde.value = Donde.InicioBN
                    } else {
                        enlace.cortar()
                        donde.value = Donde.InicioBN
                    }
                }
            }
        }
    }
    // Disabled only on the menu, so pressing back there falls through to the system's default
    // handling.
    BackHandler(enabled = donde.value != Donde.Cartelera, onBack = alAtras)

    if (!leido.value) {
        // Drawing the bare background until the name is read keeps the name screen from flashing
        // for users who already saved one.
        Surface(modifier = modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {}
        return
    }
    // Forces the first-use screen whenever no name exists, whatever screen was requested.
    if (nombre.value == null && donde.value != Donde.Nombre) donde.value = Donde.Nombre

    Surface(modifier = modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        when (val d = donde.value) {
            Donde.Nombre -> PantallaNombre(
                nombreActual = nombre.value,
                alVolver = if (nombre.value != null) ({ donde.value = Donde.Cartelera }) else null,
                alGuardar = { nuevo ->
                    nombre.value = nuevo
                    scope.launch { guardarNombre(guardado, nuevo) }
                    donde.value = Donde.Cartelera
                },
            )

            Donde.Cartelera -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                // Only the two known clave values navigate; a tap on any other game does nothing.
                Cartelera(
                    nombre = nombre.value.orEmpty(),
                    alEntrar = { juego ->
                        when (juego.clave) {
                            "batalla-naval" -> donde.value = Donde.InicioBN
                            "muros"         -> donde.value = Donde.InicioMuros
                        }
                    },
                    alCambiarNombre = { donde.value = Donde.Nombre },
                )
            }

            // Leaving history bumps contador so the summary reflects any deletions.
            Donde.Partidas -> PantallaPartidas(
                guardado = guardado,
                juego = "batalla-naval",
                nombreDelJuego = "Batalla Naval",
                alVolver = { contador.value++; donde.value = Donde.InicioBN },
            )

            /* --- Batalla Naval --- */

            Donde.InicioBN -> PantallaInicioBN(
                resumen = resumen.value,
                alVolver = { donde.value = Donde.Cartelera },
                alJugarContraLaMaquina = { op, nivel -> donde.value = Donde.Colocar(op, Modo.MAQUINA, nivel) },
                alInvitar = { op ->
                    opcionesPropias.value = op
                    invitado.value = false
                    donde.value = Donde.Invitar
                },
                alUnirse = {
                    invitado.value = true
                    donde.value = Donde.Unirse
                },
                alVerReglas = { donde.value = Donde.ReglasBN },
                alVerPartidas = { donde.value = Donde.Partidas },
            )

            Donde.ReglasBN -> PantallaReglasBN(alVolver = { donde.value = Donde.InicioBN })

            // On connect, the inviter sends its own options inside the greeting and goes straight
            // to placement at the default level.
            Donde.Invitar -> PantallaInvitar(
                enlace = enlace,
                resumenReglas = resumenDeBatallaNaval(opcionesPropias.value),
                alVolver = {
                    donde.value = Donde.InicioBN
                },
                alConectar = {
                    /* Por quién anunciarse: el nombre escrito en el móvil, o uno
                       de respaldo. */
                    val quien = nombre.value ?: nombreDeEsteTelefono()
                    enlace.mandar(hola(quien, "batalla-naval", opcionesPropias.value.aJson()))
                    donde.value = Donde.Colocar(opcionesPropias.value, Modo.BLUETOOTH, Nivel.DE_FABRICA)
                },
            )

            // alSaludar is installed before the greeting goes out, so options arriving in the
            // other phone's greeting overwrite opcionesPropias. Because of this the Colocar branch
            // reads opcionesPropias instead of d.op for Bluetooth, so the placement screen picks
            // up the inviter's options even if they arrive after navigation.
            Donde.Unirse -> PantallaUnirse(
                enlace = enlace,
                alVolver = { donde.value = Donde.InicioBN },
                alConectar = {
                    /* Al saludar llegan las opciones de quien invita y se guardan. */
                    enlace.alSaludar = {
                        enlace.opcionesDelOtro?.let { opcionesPropias.value = Opciones.deJson(it) }
                    }
                    val quien = nombre.value ?: nombreDeEsteTelefono()
                    enlace.mandar(hola(quien, "batalla-naval", null))
                    donde.value = Donde.Colocar(opcionesPropias.value, Modo.BLUETOOTH, Nivel.DE_FABRICA)
                },
            )

            is Donde.Colocar -> {
                /* Por Bluetooth se coloca con las opciones compartidas; contra la
                   máquina, con las elegidas al empezar. */
                val opciones = if (d.modo == Modo.BLUETOOTH) opcionesPropias.value else d.op
                // alTerminar reads the options again at the moment it runs, so a late greeting
                // still yields a game with the shared options.
                PantallaColocar(
                    op = opciones,
                    titulo = "Coloca tu flota",
                    aviso = if (d.modo == Modo.BLUETOOTH) "Cuando los dos estén listos empieza la partida." else null,
                    alVolver = {
                        if (d.modo == Modo.BLUETOOTH) {
                            // Only Bluetooth placement has a link to close; placing a fleet
                            // against the machine leaves the link untouched.
                            enlace.cortar()
                        }
                        donde.value = Donde.InicioBN
                    },
                    alTerminar = { barcos ->
                        val op = if (d.modo == Modo.BLUETOOTH) opcionesPropias.value else d.op
                        val nueva = Partida(d.modo, op, d.nivel, if (d.modo == Modo.BLUETOOTH) enlace else null, d.modo == Modo.MAQUINA || invitado.value)
                        if (d.modo == Modo.BLUETOOTH) {
                            // Both callbacks are wired before the fleet is handed over and the
                            // screen switches, so messages and disconnects from then on reach this
                            // game.
                            enlace.alRecibir = { nueva.recibir(it) }
                            enlace.alCortarse = { nueva.seCortoElCable() }
                        }
                        nueva.miFlotaEsta(barcos)
                        partidaEnCurso.value = nueva
                        donde.value = Donde.Jugando
                    },
                )
            }

            /* --- Muros --- */

            Donde.InicioMuros -> PantallaInicioMuros(
                alVolver = { donde.value = Donde.Cartelera },
                alJugarAqui = { t ->
                    partidaMuros.value = PartidaMuros(ModoMuros.MISMO_TELEFONO, t)
                    donde.value = Donde.JugandoMuros
                },
                alInvitar = { t ->
                    tamano.value = t
                    invitado.value = false
                    donde.value = Donde.InvitarMuros
                },
                alUnirse = {
                    invitado.value = true
                    donde.value = Donde.UnirseMuros
                },
                alVerReglas = { donde.value = Donde.ReglasMuros },
            )

            Donde.ReglasMuros -> PantallaReglasMuros(
                alVolver = { donde.value = Donde.InicioMuros },
            )

            // The board size travels as the Tamano constant's name; the joining side turns it back
            // with valueOf.
            Donde.InvitarMuros -> PantallaInvitar(
                enlace = enlace,
                resumenReglas = "Tablero ${tamano.value.etiqueta.lowercase()} · ${tamano.value.explicacion.lowercase()}",
                alVolver = {
                    donde.value = Donde.InicioMuros
                },
                alConectar = {
                    val quien = nombre.value ?: nombreDeEsteTelefono()
                    enlace.mandar(hola(quien, "muros", JSONObject().put("tamano", tamano.value.name)))
                    partidaMuros.value = PartidaMuros(ModoMuros.BLUETOOTH, tamano.value, enlace, 1)
                        .atendiendo(enlace)
                    donde.value = Donde.JugandoMuros
                },
            )

            // Unlike the inviter, the joining side does not navigate on connect: it waits in
            // alSaludar for the greeting that carries the board size.
            Donde.UnirseMuros -> PantallaUnirse(
                enlace = enlace,
                alVolver = {
                    donde.value = Donde.InicioMuros
                },
                alConectar = {
                    enlace.alSaludar = {
                        enlace.opcionesDelOtro?.optString("tamano")?.let {
                            // Any text that is not a Tamano constant name falls back to NORMAL
                            // instead of throwing.
                            tamano.value = runCatching { Tamano.valueOf(it) }.getOrDefault(Tamano.NORMAL)
                        }
                        // The game is made once the greeting has brought the inviter's size.
                        partidaMuros.value = PartidaMuros(ModoMuros.BLUETOOTH, tamano.value, enlace, 0)
                            .atendiendo(enlace)
                        donde.value = Donde.JugandoMuros
                    }
                    val quien = nombre.value ?: nombreDeEsteTelefono()
                    enlace.mandar(hola(quien, "muros", null))
                },
            )

            Donde.JugandoMuros -> {
                // A missing game sends the user to the menu and return@Surface ends this pass
                // early, so PantallaJugarMuros is never given null.
                val p = partidaMuros.value ?: run { donde.value = Donde.Cartelera; return@Surface }
                PantallaJugarMuros(
                    partida = p,
                    alSalir = {
                        if (p.modo == ModoMuros.BLUETOOTH) enlace.cortar()
                        partidaMuros.value = null
                        donde.value = Donde.InicioMuros
                    },
                    alRevancha = if (p.modo == ModoMuros.MISMO_TELEFONO) ({
                        // Otro tablero del mismo tamaño.
                        partidaMuros.value = PartidaMuros(ModoMuros.MISMO_TELEFONO, p.tamano)
                    }) else null,
                )
            }

            // Batalla Naval's game screen uses the same null guard as Muros.
            Donde.Jugando -> {
                // return@Surface skips drawing PantallaJugar for this pass; the next pass draws
                // the menu.
                val p = partidaEnCurso.value ?: run { donde.value = Donde.Cartelera; return@Surface }
                PantallaJugar(
                    partida = p,
                    guardado = guardado,
                    alSalir = {
                        if (p.modo == Modo.BLUETOOTH) {
                            enlace.cortar()
                        }
                        partidaEnCurso.value = null
                        contador.value++
                        donde.value = Donde.InicioBN
                    },
                    alRevancha = if (p.modo == Modo.MAQUINA) ({
                        // The game is dropped and the summary reloaded before a new placement
                        // starts; revancha is offered only against the machine.
                        partidaEnCurso.value = null
                        contador.value++
                        // Las mismas opciones y el mismo nivel: a colocar la flota otra vez.
                        donde.value = Donde.Colocar(p.op, Modo.MAQUINA, p.nivel)
                    }) else null,
                )
            }
        }
    }
}

/**
 * Cuts the link, drops the Batalla Naval game and shows the menu, in that order, so no callback on
 * the link outlives the game it fed.
 */
private fun volverALaCartelera(enlace: Enlace, partida: MutableState<Partida?>, donde: MutableState<Donde>) {
    enlace.cortar()
    partida.value = null
    donde.value = Donde.Cartelera
}

/* Texto en una sola línea con lo que elegimos al invitar. */
private fun resumenDeBatallaNaval(op: Opciones): String {
    // For example, with sinTocarse true, repetirAlAcertar false and decirCualSeHundio false this
    // gives "Flota <label> · los barcos no se tocan · no se dice qué barco cayó", the label being
    // the fleet's etiqueta in lowercase.
    val s = StringBuilder()
    s.append("Flota ${op.flota.etiqueta.lowercase()}")
    if (op.sinTocarse) s.append(" · los barcos no se tocan")
    if (op.repetirAlAcertar) s.append(" · si aciertas repites")
    if (!op.decirCualSeHundio) s.append(" · no se dice qué barco cayó")
    return s.toString()
}

/* Un nombre de respaldo cuando todavía no hay nombre escrito: marca y modelo
   del teléfono. */
private fun nombreDeEsteTelefono(): String {
    // Only the first letter of the manufacturer is capitalised: "acme" with model "X1" gives "Acme
    // X1". Nulls are dropped, and if the joined text is blank the fallback "Un teléfono" is used.
    val marca = Build.MANUFACTURER?.replaceFirstChar { it.uppercase() }
    val modelo = Build.MODEL
    return listOfNotNull(marca, modelo).joinToString(" ").ifBlank { "Un teléfono" }
}
