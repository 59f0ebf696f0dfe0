package com.dorvoto.juegos.ajedrez

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dorvoto.juegos.enlace.Cable
import com.dorvoto.juegos.enlace.Conversacion
import com.dorvoto.juegos.enlace.Correo
import com.dorvoto.juegos.enlace.Trato
import com.dorvoto.juegos.enlace.jugada
import com.dorvoto.juegos.enlace.mensaje
import org.json.JSONObject
import kotlin.math.max

/**
 * Una partida de ajedrez, en el mismo teléfono o contra otro por el cable. El tiempo lo lleva
 * [Cronometro]; quien muestre la partida debe llamar a [tic] con regularidad.
 */
class PartidaAjedrez(
    val modo: ModoAjedrez,
    val enlace: Cable? = null,
    val miColor: Int = BLANCO,
    val reloj: Reloj = Reloj(),
) {
    val tablero = Tablero()
    val crono = Cronometro(reloj)
    var perdioPorTiempo by mutableStateOf<Int?>(null); private set
    var tablasPorTiempo by mutableStateOf(false); private set
    // Contador que sube con cada cambio para que Compose vuelva a dibujar el tablero.
    var version by mutableStateOf(0); private set
    var aviso by mutableStateOf(""); private set
    var loQueHizoElOtro by mutableStateOf(""); private set
    var ultima by mutableStateOf<Jugada?>(null); private set
    var esperando by mutableStateOf(false); private set       // mandé mi jugada y espero la del otro
    var cableCaido by mutableStateOf(false); private set
    /// Los dos teléfonos no se entienden: llegó una jugada que aquí no es legal.
    var descuadre by mutableStateOf(false); private set
    /// Quién se rindió.
    var abandono by mutableStateOf<Int?>(null); private set
    val registro = mutableStateListOf<Apunte>()

    private val comienzo = System.currentTimeMillis()
    private val correo = Correo(enlace, miColor)

    // Lo que hizo el otro: un contador que sube en vez de una bandera que alguien debe acordarse
    // de bajar.
    var avisosDelOtro by mutableStateOf(0); private set

    /** Engancha la partida a lo que llega por el cable y a su corte. */
    fun atendiendo(cable: Conversacion) = apply {
        // Replaces any earlier handlers on the same cable, so only this game hears it.
        cable.alRecibir = { recibir(it) }
        cable.alCortarse = { seCortoElCable() }
    }

    init {
        // Sets the opening text before any move, so aviso is never empty on screen.
        aviso = textoDeTurno()
    }

    /// Hay algo mandado sin confirmar y el cable sigue, aunque sea lo que terminó la partida.
    val hayQueRepetir: Boolean get() = correo.esperandoConfirmacion && !cableCaido && !descuadre

    val vecesRepetido: Int get() = correo.repeticiones

    fun repetirLoQueFalta(): Boolean = correo.repetir()

    /**
     * Order matters: on a time loss with insufficient material, both flags are set and
     * tablasPorTiempo must win. A time loss counts as ABANDONO so that textoDeTurno explains it.
     */
    val final: Final get() = when {
        tablasPorTiempo -> Final.TABLAS_MATERIAL
        perdioPorTiempo != null -> Final.ABANDONO
        abandono != null -> Final.ABANDONO
        else -> tablero.comoVa()
    }

    /**
     * Derived on every read from the flags and the board, so it never lags behind a move.
     */
    val terminada: Boolean get() = final != Final.SIGUE

    /**
     * Avanza el reloj del que juega y revisa si se le acabó el tiempo.
     */
    fun tic() {
        // Without a clock, or once the game is over, time does not run.
        if (terminada || !reloj.hayReloj) return
        crono.tic(tablero.turno)
        if (crono.seAcabo(tablero.turno)) seAcaboElTiempo(tablero.turno)
    }

    private fun seAcaboElTiempo(color: Int) {
        // Guards against a second ending, for example if a rival resignation already arrived.
        if (terminada) return
        perdioPorTiempo = color
        // Si al otro de todos modos nunca le iba a tocar mate, el tiempo no gana: tablas.
        if (tablero.materialInsuficiente(color xor NEGRO)) tablasPorTiempo = true
        // Se me acabó a mí: se lo cuento al otro.
        if (modo == ModoAjedrez.BLUETOOTH && color == miColor) enlace?.mandar(mensaje("tiempo"))
        refrescar()
    }

    // ── Tocarla ─────────────────────────────────────────────────────────────────────────────

    fun puedoJugar(): Boolean = when {
        terminada || cableCaido -> false
        modo == ModoAjedrez.MISMO_TELEFONO -> true
        else -> tablero.turno == miColor && !esperando
    }

    fun jugar(j: Jugada): Boolean {
        if (!puedoJugar()) return false
        val turno = tablero.turno
        if (tablero.jugadasLegales().none { it == j }) return false
        tablero.hacer(j)
        crono.jugo(turno)
        anotar(turno, j)
        if (modo == ModoAjedrez.BLUETOOTH) {
            // If my move ended the game, there is nothing to wait for.
            if (!terminada) esperando = true
            // A failed send is treated like a cut link, so the game stops accepting moves.
            if (!correo.mandar(jugada(j.larga()))) {
                esperando = false
                cableCaido = true
            }
        }
        refrescar()
        return true
    }

    fun rendirse() {
        if (terminada) return
        // Over the cable only this phone's player can resign. On one phone, whoever has the turn
        // is the one giving up.
        abandono = if (modo == ModoAjedrez.BLUETOOTH) miColor else tablero.turno
        if (modo == ModoAjedrez.BLUETOOTH) correo.mandar(mensaje("rendirse"))
        refrescar()
    }

    // ── Lo que salió del cable ──────────────────────────────────────────────────────────────

    fun recibir(obj: JSONObject) {
        // Repeats and foreign messages are dropped before anything is applied, so a resent move is
        // never made twice.
        when (correo.trato(obj)) {
            Trato.NO_ES_PARA_MI, Trato.REPETIDO -> return
            Trato.NUEVO -> Unit
        }

        when (obj.optString("t")) {
            "jugada" -> {
                // Read the turn before hacer, because hacer passes the turn to the other side.
                val turno = tablero.turno
                val j = tablero.jugadaDeLarga(obj.optString("j"))
                // A move that is not legal here is not applied. The game stays frozen in descuadre
                // so the two boards do not drift further apart.
                if (j == null) {
                    descuadre = true
                    aviso = "Algo no cuadra entre los dos teléfonos"
                    return
                }
                tablero.hacer(j)
                crono.jugo(turno)
                esperando = false
                anotar(turno, j)
                loQueHizoElOtro = "Jugó ${j.larga()}"
                avisosDelOtro++
                refrescar()
            }
            "rendirse" -> if (!terminada) {
                // Flips 0 and 8, so this is the other phone's color. The sender is always the
                // rival, never this phone.
                abandono = miColor xor NEGRO        // el que se rinde es el otro
                loQueHizoElOtro = "Se rindió"
                avisosDelOtro++
                correo.olvidar()
                refrescar()
            }
            "tiempo" -> if (!terminada) {
                // Same flip as with resigning: the one whose time ran out is the rival.
                perdioPorTiempo = miColor xor NEGRO // se le acabó al otro
                if (tablero.materialInsuficiente(miColor)) tablasPorTiempo = true
                loQueHizoElOtro = "Se le acabó el tiempo"
                avisosDelOtro++
                refrescar()
            }
        }
    }

    /**
     * Pending resends are dropped so hayQueRepetir stops asking for them.
     */
    fun seCortoElCable() {
        if (terminada) { correo.olvidar(); return }
        cableCaido = true
        esperando = false
        correo.olvidar()
        aviso = "Se perdió la conexión"
    }

    // ── Por dentro ──────────────────────────────────────────────────────────────────────────

    private fun anotar(color: Int, j: Jugada) {
        ultima = j
        registro += Apunte(color, j.larga())
    }

    private fun refrescar() {
        version++
        aviso = textoDeTurno()
    }

    private fun textoDeTurno(): String {
        val ganador = { negras: Boolean -> if (negras) "negras" else "blancas" }
        return when (final) {
            // After mate the turn belongs to the mated side, so flipping it with NEGRO gives the
            // winner.
            Final.MATE -> "Jaque mate — ganan las ${ganador((tablero.turno xor NEGRO) != BLANCO)}"
            Final.AHOGADO -> "Rey ahogado — son tablas"
            Final.TABLAS_MATERIAL -> if (tablasPorTiempo) "Tablas: se acabó el tiempo, pero al otro no le queda material para dar mate"
                                     else "Tablas: no queda material para dar mate"
            Final.TABLAS_50 -> "Tablas por la regla de las 50 jugadas"
            Final.TABLAS_REPETICION -> "Tablas por repetición"
            Final.ABANDONO -> {
                // Gana el color contrario al que perdió.
                val perdedor = perdioPorTiempo ?: abandono ?: BLANCO
                val gana = ganador((perdedor xor NEGRO) != BLANCO)
                val porQue = if (perdioPorTiempo != null) "Se acabó el tiempo" else "Abandono"
                "$porQue — ganan las $gana"
            }
            Final.SIGUE -> {
                val jaque = if (tablero.enJaque()) " · ¡jaque!" else ""
                when {
                    modo == ModoAjedrez.MISMO_TELEFONO ->
                        "Juegan las ${ganador(tablero.turno != BLANCO)}$jaque"
                    tablero.turno == miColor -> "Tu turno$jaque"
                    else -> "Turno de tu rival$jaque"
                }
            }
        }
    }

    /** Las piezas de ese color que ya no están en el tablero. */
    fun comidas(color: Int): List<Int> {
        // Starting count of each type, without the king. A king is never reported as captured.
        val deOrigen = mapOf(PEON to 8, CABALLO to 2, ALFIL to 2, TORRE to 2, DAMA to 1)
        val cuantas = HashMap<Int, Int>()
        for (f in 0..7) for (c in 0..7) {
            val p = tablero.casillas[casilla(c, f)]
            if (hayPieza(p) && colorDe(p) == color) cuantas[tipoDe(p)] = (cuantas[tipoDe(p)] ?: 0) + 1
        }
        return buildList {
            // max(0, …) handles promotions. With two queens standing, 1 − 2 gives 0 instead of a
            // negative count.
            for ((tipo, n) in deOrigen) repeat(max(0, n - (cuantas[tipo] ?: 0))) { add(tipo or color) }
        }
    }

    /**
     * Wall-clock seconds since the object was created, truncated. 2999 ms reads as 2.
     */
    fun duracionSegundos(): Int = ((System.currentTimeMillis() - comienzo) / 1000).toInt()
    fun cuando() = comienzo
}
