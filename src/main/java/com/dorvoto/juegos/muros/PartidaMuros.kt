/*
 * Runs one walls game between the engine state in estado and the screen, and exposes Compose state
 * for the screen to observe. A local move goes through jugar, which checks puedoJugar, applies the
 * move to estado and records it with anotar. In Bluetooth mode jugar then sends the move's
 * coordinate name over enlace and waits for the reply. Messages from the other phone reach recibir
 * only after atendiendo has hooked the Enlace callbacks. Each received move is replayed through
 * the same estado.jugar, and refrescar bumps version and rewrites aviso after every accepted
 * change.
 */
package com.dorvoto.juegos.muros

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.dorvoto.juegos.enlace.Cable
import com.dorvoto.juegos.enlace.Enlace
import com.dorvoto.juegos.enlace.mensaje

import org.json.JSONObject

/**
 * Pegamento entre el motor y el tablero. Por Bluetooth manda la jugada en
 * coordenadas ("e4h"); lo que viene del otro se vuelve a jugar contra el propio
 * motor, que decide si es legal. Si no cuadra, se dice.
 */
class PartidaMuros(
    val modo: ModoMuros,
    val tamano: Tamano,
    val enlace: Cable? = null,
    val yoSoy: Int = 0,
) {
    val estado = Estado(tamano)

    /**
     * Counter bumped by refrescar so the screen can redraw after estado changes.
     */
    var version by mutableStateOf(0); private set
    var aviso by mutableStateOf(""); private set
    var loQueHizoElOtro by mutableStateOf(""); private set
    var ultimaJugada by mutableStateOf<Jugada?>(null); private set
    var ultimaDeQuien by mutableStateOf(-1); private set
    /**
     * True between sending a Bluetooth move and getting the rival's reply, and it blocks
     * puedoJugar meanwhile.
     */
    var esperando by mutableStateOf(false); private set
    var cableCaido by mutableStateOf(false); private set
    var descuadre by mutableStateOf(false); private set

    val registro = mutableStateListOf<Apunte>()
    private val comienzo = System.currentTimeMillis()

    val terminada get() = estado.ganador != null

    init { aviso = textoDeTurno() }

    /**
     * Replaces both callbacks on the cable and returns this, so it can be chained where the game
     * is built.
     */
    fun atendiendo(cable: Enlace): PartidaMuros {
        cable.alRecibir = { recibir(it) }
        cable.alCortarse = { seCortoElCable() }
        return this
    }

    fun puedoJugar(): Boolean {
        if (terminada || cableCaido) return false
        if (modo == ModoMuros.MISMO_TELEFONO) return true
        // In Bluetooth mode the player may move only on their own turn and while no reply is
        // pending.
        return estado.turno == yoSoy && !esperando
    }

    fun quienJuega(): Int = estado.turno

    fun jugar(jugada: Jugada): Boolean {
        if (!puedoJugar()) return false
        // The turn is read before estado.jugar runs, so the record names whoever made the move.
        val quien = estado.turno
        if (!estado.jugar(jugada, quien)) return false

        anotar(quien, jugada)

        if (modo == ModoMuros.BLUETOOTH) {
            // After a winning move no reply will come, so the game does not wait.
            if (!terminada) esperando = true
            // Any result but true, including null when there is no enlace, counts as a lost link.
            // The move stays applied, and aviso keeps the connection message instead of the turn
            // text.
            if (enlace?.mandar(com.dorvoto.juegos.enlace.jugada(jugada.nombre(estado.lado))) != true) {
                esperando = false
                aviso = "Se perdió la conexión"
                cableCaido = true
                return true
            }
        }
        refrescar()
        return true
    }

    fun rendirse() {
        if (terminada) return
        // In Bluetooth mode the local player resigns, and on one phone whoever holds the turn
        // does.
        val yo = if (modo == ModoMuros.BLUETOOTH) yoSoy else estado.turno
        estado.rendirse(yo)
        if (modo == ModoMuros.BLUETOOTH) enlace?.mandar(mensaje("rendirse"))
        refrescar()
    }

    fun recibir(obj: JSONObject) {
        when (obj.optString("t")) {
            "jugada" -> {
                val quien = estado.turno
                val jugada = jugadaDeTexto(obj.optString("j"), estado.lado)
                // The rival's move is checked by this phone's own engine as the current mover.
                // Unreadable text or a rejected move sets descuadre and records nothing.
                if (jugada == null || !estado.jugar(jugada, quien)) {
                    descuadre = true
                    aviso = "Algo no cuadra entre los dos teléfonos"
                    return
                }
                esperando = false
                anotar(quien, jugada)
                loQueHizoElOtro = textoDeLoQueHizo(jugada)
                refrescar()
            }
            "rendirse" -> if (!terminada) {
                estado.rendirse(estado.rival(yoSoy))
                loQueHizoElOtro = "Se rindió"
                refrescar()
            }
        }
    }

    fun seCortoElCable() {
        // Once the game is over, a dropped link is ignored and the result text stays.
        if (terminada) return
        cableCaido = true
        esperando = false
        aviso = "Se perdió la conexión"
    }

    private fun anotar(quien: Int, jugada: Jugada) {
        ultimaJugada = jugada
        ultimaDeQuien = quien
        registro += Apunte(quien, jugada.nombre(estado.lado))
    }

    private fun refrescar() { version++; aviso = textoDeTurno() }

    private fun textoDeTurno(): String = when {
        // On one phone, ganador 0 gives "Gana el jugador 1". In Bluetooth mode, a ganador equal to
        // yoSoy gives "Ganaste".
        estado.ganador != null ->
            if (modo == ModoMuros.MISMO_TELEFONO) "Gana el jugador ${estado.ganador!! + 1}"
            else if (estado.ganador == yoSoy) "Ganaste" else "Perdiste"
        modo == ModoMuros.MISMO_TELEFONO -> "Turno del jugador ${estado.turno + 1}"
        estado.turno == yoSoy -> "Tu turno"
        else -> "Turno de tu rival"
    }

    private fun textoDeLoQueHizo(j: Jugada): String = when (j) {
        is Jugada.Mover -> "Movió a ${j.nombre(estado.lado)}"
        is Jugada.Poner -> "Puso un muro en ${j.nombre(estado.lado)}"
    }

    fun pasosQueFaltan(jugador: Int): Int? = estado.pasosHastaLaMeta(jugador)
    /**
     * Whole seconds since construction, so 125400 ms gives 125.
     */
    fun duracionSegundos(): Int = ((System.currentTimeMillis() - comienzo) / 1000).toInt()
    fun cuando(): Long = comienzo
}
