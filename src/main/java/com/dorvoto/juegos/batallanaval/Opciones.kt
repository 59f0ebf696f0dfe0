package com.dorvoto.juegos.batallanaval

import org.json.JSONObject

/**
 * Opciones de partida.
 */
data class Opciones(
    /** Flota con la que se juega. */
    val flota: Flota = Flota.ESTANDAR,
    /** Las reglas del juego NO permiten que los barcos se toquen. */
    val sinTocarse: Boolean = false,
    /** Repetir el turno al acertar. */
    val repetirAlAcertar: Boolean = false,
    /** Decir qué barco se ha hundido. */
    val decirCualSeHundio: Boolean = true,
) {
    /**
     * The short keys "repetir" and "decirCual" must match those read by deJson.
     */
    fun aJson(): JSONObject = JSONObject()
        .put("flota", flota.name)
        .put("sinTocarse", sinTocarse)
        .put("repetir", repetirAlAcertar)
        .put("decirCual", decirCualSeHundio)

    companion object {
        fun deJson(o: JSONObject) = Opciones(
            flota = try { Flota.valueOf(o.optString("flota", Flota.ESTANDAR.name)) } catch (_: Throwable) { Flota.ESTANDAR },
            sinTocarse = o.optBoolean("sinTocarse", false),
            repetirAlAcertar = o.optBoolean("repetir", false),
            decirCualSeHundio = o.optBoolean("decirCual", true),
        )
    }
}
