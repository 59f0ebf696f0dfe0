package com.dorvoto.juegos.racimo

/**
 * Cómo se juega la partida: en el mismo teléfono o por Bluetooth.
 */
enum class ModoRacimo { MISMO_TELEFONO, BLUETOOTH }
