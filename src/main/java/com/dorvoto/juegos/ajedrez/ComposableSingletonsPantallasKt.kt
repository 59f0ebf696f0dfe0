package com.dorvoto.juegos.ajedrez

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsPantallasKt {
  /**
   * Empty content for slots that must receive a composable.
   */
  val lambdaVacio: @Composable () -> Unit = @Composable {
  }

  val lambdaCorona: @Composable () -> Unit = @Composable {
    Text("¿En qué pieza corona?")
  }

  /**
   * Button labels with a RowScope receiver, shared so they are not recreated on every
   * recomposition.
   */
  val lambdaSalir: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Salir")
  }

  val lambdaCancelar: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Cancelar")
  }

  val lambdaSeguir: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Seguir")
  }
}
