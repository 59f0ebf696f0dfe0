/*
 * Names the two play modes: MISMO_TELEFONO and BLUETOOTH.
 */
package com.dorvoto.juegos.ajedrez

enum class ModoAjedrez { MISMO_TELEFONO, BLUETOOTH }
