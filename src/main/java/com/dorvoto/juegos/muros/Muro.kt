package com.dorvoto.juegos.muros

/** Un muro con nombre propio: columna y fila donde nace, y hacia dónde corre. */
data class Muro(val col: Int, val fil: Int, val sentido: Sentido) {
    /** Su nombre en el protocolo: "e4h" o "c2v". */
    fun nombre(): String = "${('a' + col)}${fil + 1}${if (sentido == Sentido.HORIZONTAL) "h" else "v"}"
}
