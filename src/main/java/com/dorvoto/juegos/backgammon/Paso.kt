package com.dorvoto.juegos.backgammon

/** Un movimiento concreto de una ficha, ya hecho y comprobado. */
data class Paso(val desde: Int, val hasta: Int, val dado: Int) {
    /**
     * Produces strings like "b/20" or "6/f"; jugadaDeTexto compares against this text, so any
     * change here changes what input is accepted.
     */
    fun texto(): String = "${nombreDe(desde)}/${nombreDe(hasta)}"
    private fun nombreDe(p: Int): String = when (p) {
        BARRA  -> "b"
        FUERA  -> "f"
        else   -> p.toString()
    }
}
