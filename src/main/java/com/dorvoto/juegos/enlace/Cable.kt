package com.dorvoto.juegos.enlace

import org.json.JSONObject

/** Una conexión abierta con otro celular. */
interface Cable {
    /**
     * Name of the other phone, for display.
     */
    val nombreDelOtro: String?
    /**
     * Returns whether sending succeeded.
     */
    fun mandar(obj: JSONObject): Boolean
}
