package com.dorvoto.juegos.enlace

import java.util.UUID

private const val NOMBRE_SERVICIO = "JuegosSTT"
private const val TAG = "Sala"

/**
 * Fixed identifier shared by every phone; changing it stops them from finding each other.
 */
internal val UUID_JUEGOS: UUID = UUID.fromString("7b1f6a3c-9d42-4e58-8a10-2c6f0b3d5e91")
