/*
 * Wraps a cell callback as a Compose pointer-input handler, passing it the cell indices that
 * detectarCasilla reports.
 */
package com.dorvoto.juegos.batallanaval

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class TableroCasillaHandler(
    private val alTocar: (Int) -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // LADO is the board's side length of 10, matching the 10x10 grid indexed by idx.
        detectarCasilla(LADO) { alTocar(it) }
    }
}
