package com.dorvoto.juegos.enlace

import org.json.JSONObject

/**
 * Un cable que además avisa cuando llega algo o cuando se corta.
 */
interface Conversacion: Cable {
    /** Se llama cuando se corta la conexión. */
    var alCortarse: (() -> Unit)?
    /** Se llama con cada mensaje que llega. */
    var alRecibir: ((JSONObject) -> Unit)?
}
