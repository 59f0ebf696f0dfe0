/*
 * Declares the Trato enumeration, with three plain values and no behaviour.
 */
package com.dorvoto.juegos.enlace

enum class Trato { NUEVO, REPETIDO, NO_ES_PARA_MI }
