package com.dorvoto.juegos.enlace

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject

/**
 * MESA: el reglamento de la sala. Recibe lo que dicen los de la sala, lo
 * reparte a los demás, lleva la lista de los puestos y los listos, y da la
 * salida cuando toca.
 *
 * Lo que difiere por juego entra POR FUERA:
 *  - [numerosValidos]: cuántos juegan.
 *  - darLaSalida(opciones): las opciones van en la salida.
 *  - alRecibirDelJuego: lo que el juego mande por la mesa llega acá, ya
 *    reenviado a los demás. mandarDelJuego es la otra punta: tu jugada sale
 *    a todos.
 */
class Mesa(
    /** El puesto 0 SIEMPRE sos vos. */
    val miNombre: String,
    val juego: String,
    val maximo: Int,
    private val bocina: Bocina,
) {
    /** Se llama con cualquier cambio de la mesa. */
    var alCambiar: (() -> Unit)? = null

    /** Rechazos legibles: versión distinta. */
    var alEchar: ((Int, String) -> Unit)? = null

    /** Lo que el JUEGO manda por la mesa (todo lo que no es "hola"/"preparado"),
     *  ya reenviado a los demás. */
    var alRecibirDelJuego: ((JSONObject) -> Unit)? = null

    /** Qué cantidades de jugadores sirven. */
    var numerosValidos: List<Int> = listOf(2)

    /**
     * A connection is in the room exactly when it has a key here; nombreDe and listoDe are filled
     * and removed alongside.
     */
    private val sitioDe = HashMap<Int, Int>()   // conexión → puesto
    private val nombreDe = HashMap<Int, String>()
    private val listoDe = HashMap<Int, Boolean>()
    private var miListo = false

    var puestos by mutableStateOf(listOf(Puesto(0, miNombre, false, soyYo = true, esAnfitrion = true)))
        private set

    var empezada by mutableStateOf(false)
        private set

    val lleno: Boolean get() = puestos.size >= maximo
    val todosListos: Boolean get() = puestos.size in numerosValidos && puestos.all { it.listo }

    // --- entrada y salida --------------------------------------------------
    fun entra(conexion: Int, nombre: String): Int? {
        if (empezada) return null                       // partida empezada: nadie entra
        // Seats run from 1 to maximo - 1 and the lowest free one is taken, so a seat freed by sale
        // is reused; with maximo 4 and seats 1 and 3 taken, the newcomer gets 2. Returns null when
        // no seat is free.
        val libre = (1 until maximo).firstOrNull { it !in (sitioDe.values.toSet() + 0) } ?: return null
        sitioDe[conexion] = libre
        nombreDe[conexion] = nombre.ifBlank { "Jugador ${libre + 1}" }
        listoDe[conexion] = false
        bocina.aUno(conexion, tuSitio(libre, juego))
        recalcular(); contarlo()
        return libre
    }

    fun sale(conexion: Int) {
        sitioDe.remove(conexion) ?: return
        nombreDe.remove(conexion); listoDe.remove(conexion)
        recalcular(); contarlo()
    }

    /** Marca si yo estoy listo. */
    fun yoListo(listo: Boolean) { miListo = listo; recalcular(); contarlo() }

    /** Llegó algo por la mesa. "hola"/"preparado" los lleva la mesa; TODO lo
     *  demás lo reparte a los demás teléfonos y se lo pasa al juego. */
    fun recibeDe(conexion: Int, obj: JSONObject) {
        when (obj.optString("t")) {
            Msg.HOLA -> when {
                // Only protocol 3 may stay; a "hola" without "proto" counts as 1 and is sent away
                // too. sale does nothing if the connection held no seat.
                obj.optInt("proto", 1) != 3 -> {
                    sale(conexion)
                    alEchar?.invoke(conexion, "Uno de los teléfonos tiene una versión distinta de Juegos y no puede entrar. Que actualice la app.")
                }
                // A "hola" from a connection without a seat is ignored, so it never creates a
                // seat; only entra does.
                conexion in sitioDe -> {
                    nombreDe[conexion] = obj.optString("nombre").ifBlank { "Jugador" }
                    recalcular(); contarlo()
                }
            }
            "preparado" -> { listoDe[conexion] = obj.optBoolean("si", true); recalcular(); contarlo() }
            else -> { reenviarMenosA(conexion, obj); alRecibirDelJuego?.invoke(obj) }
        }
    }

    /** Tu jugada sale a TODAS las conexiones. Falso si no hay ninguna o no
     *  llegó a ninguna. */
    fun mandarDelJuego(obj: JSONObject): Boolean {
        val conexiones = bocina.conexiones()
        if (conexiones.isEmpty()) return false
        var alguna = false
        for (conexion in conexiones) if (bocina.aUno(conexion, obj)) alguna = true
        return alguna
    }

    private fun reenviarMenosA(origen: Int, obj: JSONObject) {
        // Lo que un jugador manda por la mesa se lo pasa a los demás, no al
        // que lo mandó.
        for (c in bocina.conexiones()) if (c != origen) bocina.aUno(c, obj)
    }

    /** El anfitrión da la salida cuando todos están listos; las opciones van
     *  en el mensaje de salida. */
    fun darLaSalida(opciones: JSONObject?): Boolean {
        // Returns false after the start or while the count is not in numerosValidos or someone is
        // not ready, so the start message goes out once at most.
        if (empezada || !todosListos) return false
        val mensaje = empezar(puestos.size, opciones)
        for (c in bocina.conexiones()) bocina.aUno(c, mensaje)
        empezada = true; contarlo()
        return true
    }

    private fun recalcular() {
        val lista = ArrayList<Puesto>()
        lista.add(Puesto(0, miNombre, miListo, soyYo = true, esAnfitrion = true))
        // Sorted by seat so the list order does not depend on HashMap order; a missing name shows
        // as "…".
        for ((con, sitio) in sitioDe.entries.sortedBy { it.value }) {
            lista.add(Puesto(sitio, nombreDe[con] ?: "…", listoDe[con] == true))
        }
        puestos = lista
        // Every change resends the whole room to all connections, so a phone that missed one
        // update is corrected by the next.
        val sala = salaAsi(lista.map { Triple(it.sitio, it.nombre, it.listo) }, maximo)
        for (c in bocina.conexiones()) bocina.aUno(c, sala)
    }

    private fun contarlo() { alCambiar?.invoke() }
}
