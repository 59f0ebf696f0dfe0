package com.dorvoto.juegos.enlace

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject

/**
 * Encuentro entre dos: el anfitrión y el que se une.
 *
 * Los mensajes que no son del encuentro se guardan y se entregan con `loQueLlegoAntes`.
 */
class EncuentroDeDos(
    private val enlace: Enlace,
    override val soyAnfitrion: Boolean,
    private val miNombre: String
) : Encuentro {

    override val numerosValidos = listOf(2)
    override val miSitio = if (soyAnfitrion) 0 else 1

    private var yoListo by mutableStateOf(false)
    private var elOtroListo by mutableStateOf(false)

    override var empezada by mutableStateOf(false); private set
    override var opcionesAcordadas: JSONObject? by mutableStateOf(null); private set
    override var problema: String? by mutableStateOf(null); private set

    /** Los mensajes que llegaron y aún no se entregan al juego. */
    private val guardados = ArrayList<JSONObject>()

    /**
     * Built again on every read from the current state, so the name and readiness shown always
     * reflect the latest values.
     */
    override val puestos: List<Puesto> get() {
        val otro = Puesto(
            sitio = if (soyAnfitrion) 1 else 0,
            nombre = enlace.nombreDelOtro ?: "…",
            listo = elOtroListo,
            esAnfitrion = !soyAnfitrion
        )
        val yo = Puesto(miSitio, miNombre, yoListo, soyYo = true, esAnfitrion = soyAnfitrion)
        // El anfitrión va primero; así la lista sale igual en los dos aparatos.
        return if (soyAnfitrion) listOf(yo, otro) else listOf(otro, yo)
    }

    /** Empieza a escuchar el enlace. */
    fun atendiendo(): EncuentroDeDos {
        // Assigning replaces any earlier handlers on the link, so only this encounter receives
        // messages after this call.
        enlace.alRecibir = ::recibir
        enlace.alCortarse = { problema = "Se perdió la conexión" }
        return this
    }

    /** Entrega los mensajes guardados y vacía la lista. */
    fun loQueLlegoAntes(): List<JSONObject> {
        val lista = guardados.toList()
        guardados.clear()
        return lista
    }

    private fun recibir(obj: JSONObject) {
        // Only "preparado" and "empezar" are handled here; anything else, including game messages
        // that arrive before the game takes over, waits in guardados.
        when (obj.optString("t")) {
            "preparado" -> elOtroListo = obj.optBoolean("si", true)
            "empezar" -> {
                opcionesAcordadas = obj.optJSONObject("opciones")
                empezada = true
            }
            else -> guardados.add(obj)
        }
    }

    override fun decirListo(listo: Boolean) {
        // The local flag changes even if sending fails, so my seat can show ready while the other
        // side never heard it.
        yoListo = listo
        // Si no se pudo mandar, la conexión se perdió.
        if (!enlace.mandar(preparado(listo))) problema = "Se perdió la conexión"
    }

    /** Sólo el anfitrión empieza, y sólo cuando todos están listos. */
    override fun empezarYa(opciones: JSONObject?) {
        // Repeated calls after starting do nothing, so the start message is sent only once.
        if (!soyAnfitrion || !todosListos || empezada) return
        if (!enlace.mandar(empezar(2, opciones))) {
            problema = "Se perdió la conexión"
            return
        }
        // Options and started state are set only after a successful send, so both devices start
        // with the same options.
        opcionesAcordadas = opciones
        empezada = true
    }
}
