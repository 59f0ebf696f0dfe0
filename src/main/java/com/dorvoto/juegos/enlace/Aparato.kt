package com.dorvoto.juegos.enlace

/** Un celular visto por Bluetooth. */
data class Aparato(val nombre: String, val direccion: String, val emparejado: Boolean) {
    // dos aparatos son el mismo si tienen la misma dirección, sin importar nombre ni emparejamiento
    override fun equals(other: Any?) = other is Aparato && other.direccion == direccion
    /**
     * Hash only the address so it agrees with equals; sets and maps then merge the same device.
     */
    override fun hashCode() = direccion.hashCode()
}
