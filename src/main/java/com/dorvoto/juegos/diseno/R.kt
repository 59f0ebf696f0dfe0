package com.dorvoto.juegos.diseno

import androidx.compose.ui.unit.dp

/**
 * Radios de esquina. Pocos y consistentes: cuanto más grande el
 * objeto, mayor el radio, dentro de la misma gama.
 */
object R {
    /** Controles chicos: botoncitos, insignias. */
    val chico = 12.dp

    /** Controles estándar: botones, tarjetas, casillas. */
    val medio = 20.dp

    /** Superficies grandes: paneles, tira de control, diálogos. */
    val grande = 28.dp

    /** Píldoras de navegación, chips. */
    val pastilla = 999.dp
}
