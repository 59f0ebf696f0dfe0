package com.dorvoto.juegos.muros

/**
 * Tamaño del tablero y muros por jugador. Lo normal son 9x9 con 10 muros.
 */
enum class Tamano(val lado: Int, val muros: Int, val etiqueta: String, val explicacion: String) {
    /**
     * lado must stay at most 9, because rows are written and parsed as one digit.
     */
    CORTO(lado = 5, muros = 3, etiqueta = "Corto", explicacion = "5×5 y 3 muros. Dos minutos"),
    NORMAL(lado = 9, muros = 10, etiqueta = "Normal", explicacion = "9×9 y 10 muros. El de siempre"),
}
