package com.dorvoto.juegos.ajedrez

import org.json.JSONObject

/**
 * Reloj de la partida.
 */
data class Reloj(
    val modo: ModoReloj = ModoReloj.LIBRE,
    val segundos: Int = 10 * 60            // segundos por jugada o por jugador, según el modo
) {
    /**
     * LIBRE is the only mode without a clock, so segundos is ignored there and the default 600
     * carries no meaning.
     */
    val hayReloj: Boolean get() = modo != ModoReloj.LIBRE

    /** Frase corta y legible del reloj, para mostrarla en la pantalla. */
    fun explicacion(): String = when (modo) {
        ModoReloj.LIBRE -> "Sin reloj. Cada uno se toma el tiempo que quiera"
        ModoReloj.POR_JUGADA -> "Cada jugada dura como mucho ${enPalabras(segundos)}. Si se te acaba, pierdes"
        ModoReloj.POR_JUGADOR -> "${enPalabras(segundos)} para TODA la partida, sumando tus jugadas"
    }

    /** "5 min" / "45 s" / "1 min 30 s" */
    fun enPalabras(s: Int): String = when {
        s < 60 -> "$s s"
        // Whole minutes drop the seconds part, so 120 gives "2 min" and 90 gives "1 min 30 s".
        s % 60 == 0 -> "${s / 60} min"
        else -> "${s / 60} min ${s % 60} s"
    }

    fun aJson(): JSONObject = JSONObject()
        .put("modo", modo.name)
        .put("segundos", segundos)

    companion object {
        /** Tiempos típicos para "por jugada": de 15 s a 5 min. */
        val PARA_JUGADA = listOf(15, 30, 60, 120, 300)

        /** Tiempos típicos para "por jugador": un minuto rápido hasta media hora. */
        val PARA_JUGADOR = listOf(60, 180, 300, 600, 1_800)

        // tiempoVale accepts 5 to 10800 seconds inclusive, where the top is three hours.
        const val MINIMO = 5
        const val TOPE = 3 * 60 * 60

        /** Dice si un tiempo está entre MINIMO y TOPE. */
        fun tiempoVale(segundos: Int): Boolean = segundos in MINIMO..TOPE

        // A null object, a missing or unknown mode and a missing time all fall back to the
        // defaults, and deJson never throws. The time is not checked against tiempoVale.
        fun deJson(o: JSONObject?): Reloj {
            if (o == null) return Reloj()
            val modo = runCatching { ModoReloj.valueOf(o.optString("modo", "LIBRE")) }
                .getOrDefault(ModoReloj.LIBRE)
            return Reloj(modo, o.optInt("segundos", 10 * 60))
        }
    }
}
