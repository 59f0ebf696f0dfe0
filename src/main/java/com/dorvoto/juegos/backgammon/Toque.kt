package com.dorvoto.juegos.backgammon

/**
 * Donde se apoyo la mano: un punto, la barra o la bandeja.
 */
sealed interface Toque {
    /**
     * The point number is not range-checked here.
     */
    data class EnPunto(val punto: Int) : Toque
    data object EnLaBarra : Toque
    data object EnLaBandeja : Toque
}
