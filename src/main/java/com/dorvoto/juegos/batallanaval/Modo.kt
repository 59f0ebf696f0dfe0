package com.dorvoto.juegos.batallanaval

/** Modo de juego de Batalla Naval: contra la máquina o por Bluetooth. */
enum class Modo { MAQUINA, BLUETOOTH }
