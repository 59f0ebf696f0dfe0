package com.dorvoto.juegos.enlace

import org.json.JSONObject

/**
 * Lo que una sala le puede mandar a cada quien.
 */
interface Bocina {
    /** Manda a una conexión. Falso si no se pudo. */
    fun aUno(conexion: Int, obj: JSONObject): Boolean

    /** Las conexiones que están hablando ahora mismo. */
    fun conexiones(): List<Int>
}
