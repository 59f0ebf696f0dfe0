package com.dorvoto.juegos.batallanaval

/** Pieza de la flota: id, nombre y largo. */
data class Pieza(val id: Int, val nombre: String, val largo: Int)
