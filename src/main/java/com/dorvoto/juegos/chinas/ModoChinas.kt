package com.dorvoto.juegos.chinas

/** Cómo se conectan los teléfonos para jugar. */
enum class ModoChinas { MISMO_TELEFONO, BLUETOOTH }
