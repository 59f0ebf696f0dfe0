package com.dorvoto.juegos.enlace

/** El campo "t" dice de qué se trata el mensaje: uno por cada cosa que se manda por el tubo. */
object Msg {
    /**
     * Only this type is handled by Enlace itself; the rest go to the screen unchanged.
     */
    const val HOLA = "hola"      // saludo inicial: nombre, juego y opciones del teléfono
    const val REVANCHA = "revancha" // otra ronda
    /**
     * Sends only a fingerprint, so the ship layout stays hidden until REVELAR.
     */
    const val LISTO = "listo"    // huella de la configuración de barcos
    const val DISPARO = "disparo"// "te pego a la casilla i"
    const val RESULTADO = "resultado" // cómo cayó un disparo, con el barco y las aguas alrededor si las hay

    const val JUGADA = "jugada"  // una jugada en texto: "j"
    const val RENDIRSE = "rendirse" // abandonar la partida

    /**
     * Carries the layout and the salt that lets the receiver check it against the earlier LISTO
     * fingerprint.
     */
    const val REVELAR = "revelar"// muestra cómo eran los barcos
}
