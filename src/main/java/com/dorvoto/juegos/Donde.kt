package com.dorvoto.juegos

import com.dorvoto.juegos.batallanaval.Modo
import com.dorvoto.juegos.batallanaval.Nivel
import com.dorvoto.juegos.batallanaval.Opciones

/** A dónde nos lleva cada pantalla: el menú, el setup de un juego, y cómo te encontrás jugando. */
internal sealed interface Donde {

    /** El menú: todavía no eligiste juego. */
    data object Cartelera : Donde

    /** Primer uso: anotá tu nombre. */
    data object Nombre : Donde

    /** Las partidas guardadas. */
    data object Partidas : Donde

    /** El inicio de Batalla Naval. */
    data object InicioBN : Donde

    /** La pantalla de reglas de Batalla Naval. */
    data object ReglasBN : Donde

    /** Colocar la flota con las opciones, el modo y el nivel elegidos. */
    data class Colocar(val op: Opciones, val modo: Modo, val nivel: Nivel) : Donde
    /**
     * Unlike Colocar, these destinations carry no data, so anything the match needs must be kept
     * outside Donde when navigating here.
     */
    data object Invitar : Donde
    data object Unirse : Donde
    data object Jugando : Donde

    /** El inicio de Muros. */
    data object InicioMuros : Donde
    /**
     * Muros has its own destinations parallel to Batalla Naval's, but without a fleet-placement
     * step like Colocar.
     */
    data object ReglasMuros : Donde
    data object InvitarMuros : Donde
    data object UnirseMuros : Donde
    data object JugandoMuros : Donde
}
