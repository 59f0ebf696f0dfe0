/*
 * Enumerates two modes, MISMO_TELEFONO and BLUETOOTH, in declaration order.
 */
package com.dorvoto.juegos.backgammon

enum class ModoBg { MISMO_TELEFONO, BLUETOOTH }
