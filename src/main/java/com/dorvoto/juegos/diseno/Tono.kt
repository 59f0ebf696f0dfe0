/*
 * Declares a three-value tone enum: NORMAL, BIEN and MAL.
 */
package com.dorvoto.juegos.diseno

enum class Tono { NORMAL, BIEN, MAL }
