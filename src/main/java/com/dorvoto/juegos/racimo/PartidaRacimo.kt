package com.dorvoto.juegos.racimo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.dorvoto.juegos.enlace.Cable
import com.dorvoto.juegos.enlace.Conversacion
import com.dorvoto.juegos.enlace.Correo
import com.dorvoto.juegos.enlace.jugada
import com.dorvoto.juegos.enlace.mensaje
import com.dorvoto.juegos.enlace.Trato
import org.json.JSONObject

/**
 * Una partida viva de Racimo, en el mismo teléfono o por Bluetooth.
 * [yoSoy] dice qué jugador es este teléfono y [nombres] trae los nombres
 * de los jugadores para los avisos.
 */
class PartidaRacimo(
    val modo: ModoRacimo,
    val enlace: Cable? = null,
    val yoSoy: Int = 0,
    val jugadores: Int = 2,
    primero: Int = 0,
    val nombres: List<String> = emptyList()
) {
    val estado = Estado(jugadores)

    // Cada cambio de la partida sube [version] para que la pantalla se repinte.
    var version by mutableStateOf(0)
        private set
    var aviso by mutableStateOf("") ; private set
    var loQueHizoElOtro by mutableStateOf(""); private set
    var esperando by mutableStateOf(false); private set // tras jugar, se espera al rival
    var cableCaido by mutableStateOf(false); private set
    /**
     * Lo que llegó del otro teléfono no cuadra con la mesa de este:
     * la partida ya no puede seguir.
     */
    var descuadre by mutableStateOf(false); private set

    /** Envío al otro teléfono con confirmación y reintento. */
    private val correo = Correo(enlace, yoSoy)

    /** Cuántas jugadas o rendiciones llegaron del otro teléfono. */
    var avisosDelOtro by mutableStateOf(0)
        private set

    val registro: SnapshotStateList<ApunteRacimo> = mutableStateListOf()

    private val comienzo = System.currentTimeMillis()

    init {
        estado.empiezaEl(primero)
        aviso = textoDeTurno()
    }

    /** Hay un envío sin confirmar que conviene repetir, aunque sea el que terminó la partida. */
    val hayQueRepetir get() = correo.esperandoConfirmacion && !cableCaido && !descuadre
    val vecesRepetido get() = correo.repeticiones
    fun repetirLoQueFalta() = correo.repetir()
    val terminada get() = estado.terminada

    /** Engancha la partida a la conversación: lo que llega y el corte. */
    fun atendiendo(cable: Conversacion): PartidaRacimo {
        cable.alRecibir = { recibir(it) }
        cable.alCortarse = { seCortoElCable() }
        return this
    }

    fun nombreDe(j: Int): String =
        nombres.getOrNull(j)?.takeIf { it.isNotBlank() } ?: "Jugador ${j + 1}"

    /** ¿Puede este teléfono poner ahora? En el mismo teléfono pone siempre quien tenga el turno. */
    fun puedoJugar(): Boolean = when {
        terminada || cableCaido || descuadre -> false
        modo == ModoRacimo.MISMO_TELEFONO -> true
        else -> estado.turno == yoSoy && !esperando
    }

    fun poner(x: Int, y: Int): Puesta {
        if (!puedoJugar()) return Puesta.NO_TOCA
        val quien = estado.turno
        // The mover is read before the stone goes down, since putting it may pass the turn.
        val resultado = estado.poner(quien, x, y)
        // A rejected stone changes nothing, so it is neither logged nor sent.
        if (resultado == Puesta.FUERA || resultado == Puesta.NO_TOCA) return resultado

        anotar(quien, resultado)
        if (modo == ModoRacimo.BLUETOOTH) {
            // La jugada viaja como coordenadas; el otro teléfono la arbitra por su cuenta.
            if (!terminada) esperando = true
            // Si el envío no se puede hacer, se da el enlace por cortado.
            if (!correo.mandar(jugada(textoDePuesta(x, y)))) {
                // Waiting is undone so the screen does not hang on a reply that will never come.
                esperando = false
                cableCaido = true
            }
        }
        refrescar()
        return resultado
    }

    /**
     * Por Bluetooth se rinde este teléfono y se avisa al otro con quién
     * se rindió; en el mismo teléfono se rinde quien tiene el turno.
     */
    fun rendirse() {
        if (terminada) return
        val quien = if (modo == ModoRacimo.BLUETOOTH) yoSoy else estado.turno
        estado.rendirse(quien)
        if (modo == ModoRacimo.BLUETOOTH) correo.mandar(mensaje("rendirse") { put("quien", quien) })
        refrescar()
    }

    fun recibir(obj: JSONObject) {
        // Duplicates from a resend are dropped here, so the same move is never applied twice.
        when (correo.trato(obj)) {
            Trato.NO_ES_PARA_MI, Trato.REPETIDO -> return // ajeno, o ya atendido
            Trato.NUEVO -> {}
        }
        when (obj.optString("t")) {
            "jugada" -> {
                val sitio = puestaDeTexto(obj.optString("j"))
                if (sitio == null) { noCuadra(); return }
                // The sender's move is applied as whoever holds the turn on this board; if the
                // boards disagree, the move is rejected and the game stops.
                val quien = estado.turno
                val resultado = estado.poner(quien, sitio.first, sitio.second)
                // A move this board cannot accept means both phones no longer share the same
                // board.
                if (resultado == Puesta.FUERA || resultado == Puesta.NO_TOCA) { noCuadra(); return }
                esperando = false
                avisosDelOtro++
                anotar(quien, resultado)
                loQueHizoElOtro = when (resultado) {
                    Puesta.RACIMO -> "${nombreDe(quien)} pegó ${estado.ultimoRacimo.size} y se las llevó"
                    else -> "${nombreDe(quien)} puso una limpia"
                }
                refrescar()
            }
            "rendirse" -> if (!terminada) {
                // Sin «quien», se entiende que se rinde el rival de una partida de dos.
                val quien = if (obj.has("quien")) obj.optInt("quien") else 1 - yoSoy
                // Una rendición a nombre propio o de un jugador que no existe se ignora.
                if (quien !in 0 until jugadores || quien == yoSoy) return
                estado.rendirse(quien)
                avisosDelOtro++
                loQueHizoElOtro = "${nombreDe(quien)} se rindió"
                refrescar()
            }
        }
    }

    /**
     * Once set, playing and resending stay blocked for the rest of the game.
     */
    private fun noCuadra() {
        descuadre = true
        esperando = false
        aviso = "Algo no cuadra entre los teléfonos"
    }

    fun seCortoElCable() {
        // After the end, a dropped link changes nothing in the result shown; it only stops resends.
        if (terminada) { correo.olvidar(); return }
        cableCaido = true; esperando = false
        // Pending unconfirmed sends are dropped, so nothing is resent on a dead link.
        correo.olvidar()
        aviso = "Se perdió la conexión"
    }

    private fun anotar(quien: Int, resultado: Puesta) {
        registro += ApunteRacimo(
            jugador = quien,
            texto = if (resultado == Puesta.RACIMO) "se llevó ${estado.ultimoRacimo.size}" else "puso una"
        )
    }

    /**
     * Every change of state must come through here so the screen repaints and the notice follows
     * the turn.
     */
    private fun refrescar() {
        version++
        aviso = textoDeTurno()
    }

    private fun textoDeTurno(): String {
        // A draw is checked first because it has no winner to name.
        if (estado.tablas) return "Se acabó el tiempo — empate"
        val gano = estado.ganador
        if (gano != null) {
            // Si ya no quedan turnos y el ganador aún tiene piedras, se decidió por tiempo.
            val porTiempo = if (estado.turnosQueQuedan() <= 0 && estado.enMano[gano] > 0) " (por tiempo)" else ""
            return when {
                modo == ModoRacimo.MISMO_TELEFONO -> "Gana ${nombreDe(gano)}$porTiempo"
                gano == yoSoy -> "Ganaste$porTiempo"
                // With more than two players, losing does not say who won, so the winner is named.
                jugadores > 2 -> "Ganó ${nombreDe(gano)}$porTiempo"
                else -> "Perdiste$porTiempo"
            }
        }
        return when {
            modo == ModoRacimo.MISMO_TELEFONO -> "Turno de ${nombreDe(estado.turno)}"
            estado.turno == yoSoy -> "Tu turno"
            jugadores > 2 -> "Turno de ${nombreDe(estado.turno)}"
            else -> "Turno de tu rival"
        }
    }

    /**
     * Measured from when this object was built, not from the first move; for example, 125400 ms
     * gives 125.
     */
    fun duracionSegundos(): Int = ((System.currentTimeMillis() - comienzo) / 1000).toInt()
    fun cuando(): Long = comienzo
}
