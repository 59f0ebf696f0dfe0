package com.dorvoto.juegos.batallanaval

/**
 * Niveles de la máquina, de más fácil a más difícil. El de fábrica es el
 * segundo.
 */
enum class Nivel(val etiqueta: String, val explicacion: String) {
    GRUMETE("Grumete", "Dispara casi al azar. Para empezar"),
    OFICIAL("Oficial", "Busca con método y remata lo que toca"),
    ALMIRANTE("Almirante", "Calcula dónde es más probable que estés. Difícil");

    companion object {
        /**
         * The default level is referred to by name, not by position, so reordering the levels does
         * not change it.
         */
        val DE_FABRICA = OFICIAL
    }
}
