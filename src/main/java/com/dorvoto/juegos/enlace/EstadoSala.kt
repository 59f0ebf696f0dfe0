package com.dorvoto.juegos.enlace

/** Estados posibles de una sala. */
enum class EstadoSala { APAGADO, ABIERTA, CONECTANDO, DENTRO, JUGANDO, ERROR }
