package com.dorvoto.juegos.ajedrez

/** Lo que hay que guardar para deshacer una jugada. */
internal class Deshacer(
  val jugada: Jugada,
  val comida: Int,
  val enroques: Int,
  val alPaso: Int,
  val medias: Int,
  /** Casilla donde estaba la pieza capturada. */
  val casillaComida: Int,
)
