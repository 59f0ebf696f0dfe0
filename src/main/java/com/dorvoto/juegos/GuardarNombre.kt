/*
 * Runs Guardado's guardarNombre on the IO dispatcher, suspending until it finishes.
 */
package com.dorvoto.juegos

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun guardarNombre(guardado: Guardado, nombre: String) = withContext(Dispatchers.IO) {
    guardado.guardarNombre(nombre)
}
