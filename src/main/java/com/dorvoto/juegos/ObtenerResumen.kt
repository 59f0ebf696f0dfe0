package com.dorvoto.juegos

/**
 * Always asks for the "batalla-naval" summary.
 */
suspend fun obtenerResumen(guardado: Guardado): Resumen = guardado.resumen("batalla-naval")
