package com.dorvoto.juegos.enlace

/** En qué punto está el enlace entre los dos teléfonos. */
enum class EstadoEnlace {
    /** Sin tubos ni búsqueda: el Bluetooth queda en paz. */
    APAGADO,

    /** Invitar: publicó su tubo y espera que el otro se conecte. */
    ESPERANDO,

    /** Unirse: está estableciendo el tubo con el que vino a elegir. */
    CONECTANDO,

    /** Tubo abierto en los dos sentidos: listo para los juegos. */
    CONECTADO,

    /** No se pudo usar el tubo (sin Bluetooth, apagado, no se conectó o versiones distintas). */
    ERROR,
}
