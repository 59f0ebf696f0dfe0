/*
 * Four-value enum; like Marca, but with MAR in place of NADA.
 */
package com.dorvoto.juegos.batallanaval

enum class Pinta {
    MAR, AGUA, TOCADO, HUNDIDO
}
