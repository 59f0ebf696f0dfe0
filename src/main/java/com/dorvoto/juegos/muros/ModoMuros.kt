package com.dorvoto.juegos.muros

/** Cómo se juega a Muros. */
enum class ModoMuros { MISMO_TELEFONO, BLUETOOTH }
