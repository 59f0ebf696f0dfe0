package com.dorvoto.juegos.chinas

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.dorvoto.juegos.enlace.Cable
import com.dorvoto.juegos.enlace.Conversacion
import com.dorvoto.juegos.enlace.Correo
import com.dorvoto.juegos.enlace.Trato
import com.dorvoto.juegos.enlace.jugada
import com.dorvoto.juegos.enlace.mensaje

import org.json.JSONObject

// Una partida de damas chinas: turnos, jugadas y el enlace con el otro teléfono.
class PartidaChinas(
    val modo: ModoChinas,
    val enlace: Cable? = null,
    val yoSoy: Int = 0,
    val jugadores: Int = 2,
    primero: Int = 0,
    val nombres: List<String> = emptyList(),
) {
    /**
     * The board state is created with the player count, and turn order starts from the init block
     * below.
     */
    val estado = Estado(jugadores = jugadores)

    var version by mutableStateOf(0)
        private set

    /** Qué toca ahora. */
    var aviso by mutableStateOf("")
        private set

    /** Lo que acaba de hacer el otro. */
    var loQueHizoElOtro by mutableStateOf("")
        private set

    var ultima by mutableStateOf<Jugada?>(null)
        private set

    /** Movimos y esperamos la jugada del otro. */
    var esperando by mutableStateOf(false)
        private set

    /** El Bluetooth se cortó en medio de la partida. */
    var cableCaido by mutableStateOf(false)
        private set

    /** Algo no cuadró entre los dos teléfonos. */
    var descuadre by mutableStateOf(false)
        private set

    /**
     * Correo keeps track of what is waiting for confirmation and filters duplicate messages; it is
     * built with our seat so it can tell which messages are ours.
     */
    private val entrega = Correo(enlace, yoSoy)

    /** Hay un envío sin confirmar y el cable sigue, aunque sea el que terminó la partida. */
    val hayQueRepetir: Boolean get() = entrega.esperandoConfirmacion && !cableCaido && !descuadre

    /** Cuántas veces se volvió a enviar lo que aún no se confirmaba. */
    val vecesRepetido: Int get() = entrega.repeticiones

    /** Vuelve a enviar lo pendiente de confirmar. */
    fun repetirLoQueFalta(): Boolean = entrega.repetir()

    /** Cuántas jugadas o rendiciones del otro se han aplicado. */
    var avisosDelOtro by mutableStateOf(0)
        private set

    val registro = mutableStateListOf<Apunte>()

    private val comienzo = System.currentTimeMillis()

    init {
        // The first player is set before the notice is written, so the first notice already names
        // the right turn.
        estado.empiezaEl(primero)
        aviso = textoDeTurno()
    }

    val terminada: Boolean get() = estado.ganador != null

    /** Nombre del jugador j, o uno genérico si no lo hay. */
    fun nombreDe(j: Int): String =
        nombres.getOrNull(j)?.takeIf { it.isNotBlank() } ?: "Jugador ${j + 1}"

    /**
     * This hooks incoming messages and disconnects to this game and returns the same object, so it
     * can be chained when the game is created.
     */
    fun atendiendo(cable: Conversacion): PartidaChinas {
        cable.alRecibir = { recibir(it) }
        cable.alCortarse = { seCortoElCable() }
        return this
    }

    /**
     * On a shared phone anyone may move while the game is live; over Bluetooth only the seat whose
     * turn it is may move, and only when no move is awaiting reply.
     */
    fun puedoJugar(): Boolean = when {
        terminada || cableCaido -> false
        modo == ModoChinas.MISMO_TELEFONO -> true
        else -> estado.turno == yoSoy && !esperando
    }

    fun jugar(j: Jugada): Boolean {
        if (!puedoJugar()) return false
        val quien = estado.turno
        if (!estado.jugar(j, quien)) return false
        anotar(quien, j)
        if (modo == ModoChinas.BLUETOOTH) {
            // After a winning move no reply is expected, so the game never sits waiting.
            if (!terminada) esperando = true
            // Si no se pudo mandar, el cable está caído.
            if (!entrega.mandar(jugada(j.texto()))) {
                esperando = false
                cableCaido = true
            }
        }
        refrescar()
        return true
    }

    fun rendirse() {
        if (terminada) return
        // En mismo teléfono se rinde quien mueve; en Bluetooth, nosotros aunque sea turno del otro.
        val quien = if (modo == ModoChinas.BLUETOOTH) yoSoy else estado.turno
        estado.rendirse(quien)
        // The sender's seat goes in the message so that, with more than two players, the receiver
        // knows who surrendered.
        if (modo == ModoChinas.BLUETOOTH) entrega.mandar(mensaje("rendirse") { put("quien", quien) })
        refrescar()
    }

    /** El teléfono del otro nos cuenta lo que ha hecho. */
    fun recibir(obj: JSONObject) {
        // Only new messages get through; repeats and messages for someone else are dropped before
        // they touch the board.
        when (entrega.trato(obj)) {
            Trato.NO_ES_PARA_MI, Trato.REPETIDO -> return
            Trato.NUEVO -> {}
        }
        when (obj.optString("t")) {
            "jugada" -> {
                // The incoming move is credited to whoever has the turn now, so both boards have
                // to agree on the turn order.
                val quien = estado.turno
                val entendida = jugadaDeTexto(obj.optString("j"))
                if (entendida != null && estado.jugar(entendida, quien)) {
                    esperando = false
                    anotar(quien, entendida)
                    avisosDelOtro++
                    loQueHizoElOtro = if (entendida.camino.size > 2) {
                        "${nombreDe(quien)} encadenó ${entendida.camino.size - 1} saltos"
                    } else "${nombreDe(quien)} movió una ficha"
                    refrescar()
                } else {
                    // La jugada no vale aquí: los dos tableros ya no coinciden.
                    descuadre = true
                    aviso = "Algo no cuadra entre los dos teléfonos"
                }
            }
            "rendirse" -> {
                if (terminada) return
                // Sin "quien", se entiende que se rinde el otro de dos.
                val quienSeRinde = if (obj.has("quien")) obj.optInt("quien") else 1 - yoSoy
                // An out-of-range seat is ignored rather than passed to the board state.
                if (quienSeRinde !in 0 until jugadores) return
                if (quienSeRinde == yoSoy) return  // un mensaje no puede rendirnos a nosotros
                estado.rendirse(quienSeRinde)
                avisosDelOtro++
                loQueHizoElOtro = "${nombreDe(quienSeRinde)} se rindió"
                refrescar()
            }
        }
    }

    /** El cable se rompió a mitad. Aquí la partida para, no se da por perdida. */
    fun seCortoElCable() {
        if (terminada) { entrega.olvidar(); return }
        cableCaido = true
        esperando = false
        // What is still unconfirmed is dropped, so the repeat property stops reporting pending
        // sends.
        entrega.olvidar()
        aviso = "Se perdió la conexión"
    }

    private fun anotar(quien: Int, j: Jugada) {
        ultima = j
        // A path of n holes is n minus 1 steps; "1-5-8" is recorded as 2 steps.
        registro.add(Apunte(quien, "${j.camino.size - 1} paso(s)"))
    }

    private fun refrescar() {
        // Bumping the version number makes observers recompose even when no other state changed.
        version++
        aviso = textoDeTurno()
    }

    private fun textoDeTurno(): String {
        val g = estado.ganador
        return when {
            g != null -> when {
                modo == ModoChinas.MISMO_TELEFONO -> "Gana el jugador ${g + 1}"
                g == yoSoy -> "Ganaste"
                // Con más de dos jugadores se dice quién ganó.
                jugadores > 2 -> "Ganó ${nombreDe(g)}"
                else -> "Perdiste"
            }
            modo == ModoChinas.MISMO_TELEFONO -> "Turno del jugador ${estado.turno + 1}"
            estado.turno == yoSoy -> "Tu turno"
            jugadores > 2 -> "Turno de ${nombreDe(estado.turno)}"
            else -> "Turno de tu rival"
        }
    }

    /**
     * Whole seconds since the object was created, rounded down.
     */
    fun duracionSegundos(): Int = ((System.currentTimeMillis() - comienzo) / 1000).toInt()

    /** Cuándo empezó esta partida. */
    fun cuando(): Long = comienzo
}
