package com.dorvoto.juegos.enlace

import org.json.JSONObject

/**
 * Lo que el juego necesita saber de los `puestos` y nada más.
 */
interface Encuentro {
    val soyAnfitrion: Boolean

    /** De cuántos se permite jugar. */
    val numerosValidos: List<Int>

    /** Quién está en la partida y si ya está listo. */
    val puestos: List<Puesto>

    /** Mi lugar en la partida. */
    val miSitio: Int
    val empezada: Boolean

    val opcionesAcordadas: JSONObject?
    val problema: String?

    /** Empieza la partida con estas opciones. */
    fun empezarYa(opciones: JSONObject?)

    /** Avisa a los demás si estoy listo. */
    fun decirListo(listo: Boolean)

    /** El mayor número de jugadores permitido. */
    val maximoJugadores: Int
        get() = numerosValidos.max()

    /** Cuántos hay. */
    val cuantos: Int
        get() = puestos.size

    /** Si mi puesto está listo. */
    val estoyListo: Boolean
        get() = puestos.firstOrNull { it.soyYo }?.listo ?: false

    /** Hay un número válido de jugadores y todos están listos. */
    val todosListos: Boolean
        get() = (puestos.size in numerosValidos) && puestos.all { it.listo }
    /**
     * Por qué todavía no se puede jugar, o null si ya se puede.
     */
    val porQueNo: String?
        get() = when {
            // The too-few check comes first so a single player gets the waiting message rather
            // than the invalid-count one.
            puestos.size < numerosValidos.min() ->
                "Falta que se una alguien más"
            // Covers counts above the minimum that still are not allowed, for example 3 when only
            // 2 and 4 are valid.
            puestos.size !in numerosValidos ->
                "De ${puestos.size} no se puede jugar. Se juega de ${numerosValidos.joinToString(", ")}."
            else -> {
                // Readiness is only reported once the count itself is valid.
                val faltan = puestos.filterNot { it.listo }
                when {
                    faltan.isEmpty() -> null
                    faltan.size == 1 -> "Falta que ${faltan[0].nombre} diga que está listo"
                    else -> "Faltan ${faltan.size} por decir que están listos"
                }
            }
        }
}
