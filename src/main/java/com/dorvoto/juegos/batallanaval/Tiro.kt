package com.dorvoto.juegos.batallanaval

/** El resultado completo de un disparo. */
data class Tiro(
    val casilla: Int,
    val resultado: Resultado,
    /** Si fue HUNDIDO, el nombre del barco (p. ej. "Portaaviones"). Si no, null. */
    val barco: String? = null,
    /** En HUNDIDO: casillas de agua que rodean al barco (confirmadas). */
    val aguaAlrededor: List<Int> = emptyList(),
)
