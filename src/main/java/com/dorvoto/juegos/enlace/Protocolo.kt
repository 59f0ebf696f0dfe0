package com.dorvoto.juegos.enlace

import org.json.JSONArray
import org.json.JSONObject

/**
 * La versión del formato de los mensajes de "Invitar/Unirse". Se manda en el saludo;
 * el que no la manda cuenta como versión 1. Con versiones que no coinciden se avisa
 * en vez de jugar.
 */
const val PROTOCOLO = 1

/** Arma un mensaje listo para mandar: el tipo en "t" más los datos que pida quien lo arma. */
fun mensaje(tipo: String, construir: JSONObject.() -> Unit = {}): JSONObject =
    JSONObject().put("t", tipo).apply(construir)

/** Saludo: versión, nombre, juego y, si hay, las opciones que ofrece este teléfono. */
fun hola(nombre: String, juego: String, opciones: JSONObject?): JSONObject = mensaje(Msg.HOLA) {
    // The receiver compares this with its own PROTOCOLO and refuses to play if they differ.
    put("proto", PROTOCOLO)
    put("nombre", nombre)
    put("juego", juego)
    // "opciones" is left out when null, and the receiver then stores null in opcionesDelOtro.
    if (opciones != null) put("opciones", opciones)
}

/** "Listo": manda la huella de la configuración. */
fun listo(huella: String): JSONObject = mensaje(Msg.LISTO) { put("huella", huella) }

/** "Te pego a la casilla i." */
fun disparo(casilla: Int): JSONObject = mensaje(Msg.DISPARO) { put("i", casilla) }

/** El resultado de un tiro: la casilla (i), cómo cayó (r), el barco si lo hay y las aguas alrededor (halo) si las hay. */
fun resultado(casilla: Int, resultado: String, barco: String?, aguaAlrededor: List<Int>): JSONObject =
    mensaje(Msg.RESULTADO) {
        // "i" is the cell index, the same key the DISPARO message uses, so each result matches its
        // shot.
        put("i", casilla)
        put("r", resultado)
        if (barco != null) put("barco", barco)
        // "halo" is left out when the list is empty, so the receiver must treat a missing key as
        // no surrounding water.
        if (aguaAlrededor.isNotEmpty()) put("halo", JSONArray(aguaAlrededor))
    }

/** Una jugada en texto ("j"). */
fun jugada(texto: String): JSONObject = mensaje(Msg.JUGADA) { put("j", texto) }

/** Muestra cómo eran los barcos (barcos = arreglo de casillas) junto con la sal. */
fun revelar(barcos: JSONArray, sal: String): JSONObject =
    mensaje(Msg.REVELAR) {
        // "sal" travels with the ships so the receiver can rebuild the LISTO fingerprint and
        // confirm the layout was not changed mid-game.
        put("barcos", barcos)
        put("sal", sal)
    }

/** "Estoy listo" (si = true) o "todavía no" (si = false), en la sala de espera. */
fun preparado(listo: Boolean): JSONObject = mensaje("preparado") { put("si", listo) }

/** La salida: cuántos juegan y, si hay, las opciones acordadas. */
fun empezar(cuantos: Int, opciones: JSONObject?): JSONObject = mensaje("empezar") {
    put("cuantos", cuantos)
    // Left out when null, like the greeting's options; the receiver then agrees on null.
    if (opciones != null) put("opciones", opciones)
}

/** El anfitrión de una sala le dice a quien entra qué puesto (n) le tocó y a qué se juega. */
fun tuSitio(sitio: Int, juego: String): JSONObject = mensaje("sitio") {
    // The room speaks version 3: the guest leaves a room that sends another one.
    put("proto", 3)
    put("n", sitio)
    put("juego", juego)
}

/** La sala entera: cada puesto con su número (n), nombre y si está listo, más cuántos caben. */
fun salaAsi(puestos: List<Triple<Int, String, Boolean>>, maximo: Int): JSONObject = mensaje("sala") {
    put("puestos", JSONArray(puestos.map { (n, nombre, listo) ->
        JSONObject().put("n", n).put("nombre", nombre).put("listo", listo)
    }))
    put("maximo", maximo)
}
