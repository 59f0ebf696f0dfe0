package com.dorvoto.juegos.muros

/** Por qué no cabe el muro (para decírselo al que lo pone). */
enum class Estorbo {
    VALE, FUERA, CRUZ_OCUPADA, SE_SOLAPA, SIN_MUROS, ENCIERRA;

    fun explicacion(): String = when (this) {
        // A valid wall has nothing to explain, so the text is empty.
        VALE -> ""
        FUERA -> "Ahí no cabe entero."
        CRUZ_OCUPADA -> "Ahí ya se cruza otro muro."
        SE_SOLAPA -> "Se monta encima de otro muro."
        SIN_MUROS -> "Ya no te quedan muros."
        ENCIERRA -> "Ese muro dejaría a alguien sin ningún camino. No se puede encerrar."
    }
}
