package com.dorvoto.juegos

import org.json.JSONArray

/**
 * Una partida terminada, con lo necesario para el historial y el resumen.
 * [parte] es un JSON con cada disparo registrado: si fue tuyo ("mia") y su texto ("t").
 */
data class PartidaGuardada(
    val id: Long = 0,
    val juego: String,
    val cuando: Long,
    val duracion: Int,
    val rival: String,
    val porBluetooth: Boolean,   // método de conexión
    val resultado: String,
    val misDisparos: Int,
    val susDisparos: Int,
    val misAciertos: Int,
    val susAciertos: Int,
    val casillas: Int,
    val reglas: String,
    val miFlota: String? = null,
    val suFlota: String? = null,
    val parte: String? = null    // [{"mia":true,"t":".."},...]
) {
    /** Porcentaje de puntería (0..100). */
    val punteria: Int get() = if (misDisparos == 0) 0 else misAciertos * 100 / misDisparos

    /** El parte reconstruido: (mía, texto) por cada disparo que se registró, en orden; vacío si no se puede leer. */
    fun parteComoLista(): List<Pair<Boolean, String>> = try {
        // A null parte is read as an empty array, giving an empty list without going through the
        // catch.
        val arr = JSONArray(parte ?: "[]")
        (0 until arr.length()).map {
            // A missing "mia" or "t" key or a non-object entry throws here, and the catch below
            // then returns an empty list for the whole record rather than skipping that one entry.
            arr.getJSONObject(it).let { x -> x.getBoolean("mia") to x.getString("t") }
        }
    } catch (e: Throwable) { emptyList() }
}
