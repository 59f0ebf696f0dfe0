package com.dorvoto.juegos.backgammon

/** El tamano del juego: cuantas fichas tiene cada jugador. */
enum class Variante(val etiqueta: String, val fichas: Int, val explicacion: String) {
    NORMAL("Normal", 15, "Quince fichas cada uno. La partida de siempre"),
    /**
     * fuera is compared against fichas, so with 3 checkers bearing off three ends the game.
     */
    RAPIDA("Rápida", 3, "Tres fichas cada uno (Hypergammon). Dos minutos y a otra")
}
