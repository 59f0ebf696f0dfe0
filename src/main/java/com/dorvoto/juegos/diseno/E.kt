package com.dorvoto.juegos.diseno

import androidx.compose.ui.unit.dp

/**
 * Escala de espaciado. Usar estos nombres en vez de literales dp.
 *
 * Regla: nada pegado a los bordes de la caja; el espacio entre
 * controles relacionados es menor que entre grupos distintos.
 */
object E {
    /** Aire mínimo entre elementos muy relacionados (icono–texto). */
    val xs = 4.dp

    /** Separación chica dentro de un grupo. */
    val sm = 8.dp

    /** Unidad base: padding de controles, separación entre filas de un grupo. */
    val md = 16.dp

    /** Separación entre grupos distintos dentro de una pantalla. */
    val lg = 24.dp

    /** Separación entre secciones mayores. */
    val xl = 32.dp

    /** Aire grande: bloques de portada, márgenes cómodos. */
    val xxl = 48.dp

    /** Margen estándar de pantalla. */
    val bordePantalla = 20.dp

    /** Alto mínimo cómodo para controles táctiles. */
    val toqueMinimo = 56.dp
}
