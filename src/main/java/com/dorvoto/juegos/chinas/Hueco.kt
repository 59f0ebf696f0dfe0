package com.dorvoto.juegos.chinas

/** Un hueco de la estrella, en coordenadas axiales (x, y). */
data class Hueco(val x: Int, val y: Int)
