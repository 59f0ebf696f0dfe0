package com.dorvoto.juegos.enlace

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject

const val CADA_CUANTO_SE_REPITE = 2500L

/**
 * Cada carta lleva su número de secuencia ("n") y de quién viene ("de"). Al recibir una
 * se contesta con un acuse "recibido" y se anota la más reciente que llegó de cada quien.
 * La primera vez se manda con `mandar`; si no llega el acuse, `repetir` vuelve a mandar
 * exactamente la misma carta.
 */
class Correo(private val cable: Cable?, private val yoSoy: Int = 0) {
    private var contador = 0
    private val ultimoDe = HashMap<Int, Int>()

    /** La última carta mandada que aún no tiene acuse. */
    var sinConfirmar by mutableStateOf<JSONObject?>(null)
        private set

    /** Cuántas veces se ha repetido la carta sin confirmar. */
    var repeticiones by mutableStateOf(0)
        private set

    /** Verdadero mientras haya una carta sin acuse. */
    val esperandoConfirmacion get() = sinConfirmar != null

    /** Carta nueva. Le pega su número y su remitente, y la manda. */
    fun mandar(obj: JSONObject): Boolean {
        // Numbering starts at 1 because the counter is incremented first, so 0 and below never
        // mean a numbered letter.
        obj.put("n", ++contador)
        obj.put("de", yoSoy)
        // Only one letter is tracked: sending a new one replaces the previous unacknowledged one,
        // which will no longer be repeated.
        sinConfirmar = obj
        repeticiones = 0
        return cable?.mandar(obj) == true
    }

    /** Carta sin número, que no espera acuse. */
    fun mandarSuelto(obj: JSONObject): Boolean {
        obj.put("de", yoSoy)
        return cable?.mandar(obj) == true
    }

    /** Vuelve a mandar la carta sin confirmar, si hay una. */
    fun repetir(): Boolean {
        // Returns false when nothing is pending, without touching the cable or the counter.
        val obj = sinConfirmar ?: return false
        repeticiones++
        return cable?.mandar(obj) == true
    }

    /**
     * Qué hacer con una carta que llegó:
     *   NUEVO         es de alguien más y no me había llegado.
     *   REPETIDO      es de alguien más pero ya me había llegado.
     *   NO_ES_PARA_MI es mía o es un acuse.
     */
    fun trato(obj: JSONObject): Trato {
        if (obj.optString("t") == "recibido") {
            if (obj.optInt("para", -1) == yoSoy &&
                obj.optInt("n", -2) == (sinConfirmar?.optInt("n", -1) ?: -1)) {
                sinConfirmar = null
                repeticiones = 0
            }
            return Trato.NO_ES_PARA_MI
        }

        // Lo que mandé yo no me toca.
        val de = obj.optInt("de", -1)
        if (de == yoSoy) return Trato.NO_ES_PARA_MI

        // Carta sin número: no lleva acuse.
        val n = obj.optInt("n", 0)
        // Letters from mandarSuelto carry no "n", default to 0 and are always NUEVO, with no ack
        // and no duplicate check.
        if (n <= 0) return Trato.NUEVO

        // El acuse se manda también para las repetidas, por si el anterior se perdió.
        cable?.mandar(mensaje("recibido") {
            put("n", n); put("para", de)
        })

        // Each sender's last accepted number is kept, so a repeat with n 3 after 3 was seen
        // returns REPETIDO, while n 4 is NUEVO and becomes the new mark.
        val visto = ultimoDe[de] ?: 0
        if (n <= visto) return Trato.REPETIDO
        ultimoDe[de] = n
        return Trato.NUEVO
    }

    /** Olvida la carta sin confirmar. */
    fun olvidar() {
        sinConfirmar = null
        repeticiones = 0
    }
}
