package com.dorvoto.juegos.enlace

import android.bluetooth.BluetoothDevice
import android.content.Context

/**
 * Lo que es un conector de enlace: abrir una sala, entrar a una o cerrar.
 * Así el juego no sabe ni le importa cómo se hace la conexión por debajo.
 */
interface Conector {
    /** En qué va la conexión. */
    val estadoConexion: EstadoEnlace

    /** Mensaje de error si algo salió mal. */
    val mensajeError: String?

    /** Verdadero cuando ya se puede seguir adelante. */
    val listoParaSeguir: Boolean

    /** Suelta la conexión. */
    fun cerrar()

    /** Abre una sala para que otros entren (ser anfitriones). */
    fun abrir(contexto: Context)

    /** Se mete a la sala del aparato elegido (ser clientes). */
    fun entrar(contexto: Context, aparato: BluetoothDevice)
}
