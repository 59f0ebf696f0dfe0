/*
 * Returns Guardado's nombre() directly, possibly null, without switching dispatcher.
 */
package com.dorvoto.juegos

suspend fun obtenerNombre(guardado: Guardado): String? = guardado.nombre()
