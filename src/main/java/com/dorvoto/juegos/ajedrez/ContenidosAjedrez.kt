/*
 * Holds fixed Compose content as lambda values: an empty block, the promotion question, and three
 * labels written as RowScope extensions so they can be passed where content runs inside a row.
 */
package com.dorvoto.juegos.ajedrez

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ContenidosAjedrez {
  /**
   * Emits nothing, for slots that must be filled but show no content.
   */
  val vacio: @Composable () -> Unit = @Composable {
  }

  val preguntaCorona: @Composable () -> Unit = @Composable {
    Text("¿En qué pieza corona?")
  }

  val etiquetaSalir: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Salir")
  }

  val etiquetaCancelar: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Cancelar")
  }

  val etiquetaSeguir: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Seguir")
  }
}
