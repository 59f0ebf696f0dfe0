package com.dorvoto.juegos.backgammon

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.dorvoto.juegos.enlace.Cable
import com.dorvoto.juegos.enlace.Conversacion
import com.dorvoto.juegos.enlace.Correo
import com.dorvoto.juegos.enlace.Trato
import com.dorvoto.juegos.enlace.mensaje
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

/**
 * La partida del lado de uno de los dos teléfonos (o de los dos, si se
 * juega en el mismo teléfono y los cambios de turno son locales).
 *
 * El CORREO dice si un mensaje es para ti o es un repetido, y aquí solo se
 * atienden los nuevos. Las jugadas viajan como TEXTO y las reconstruye el
 * otro teléfono contra su propio tablero.
 *
 * El turno se juega por partes:
 *  - el JUGADOR tira los dados cuando quiere ([tirar]);
 *  - el JUGADOR va dando sus pasos ([dar]) y puede deshacer el último o
 *    todos. Los pasos posibles salen de las jugadas legales ([pasosPosibles]);
 *  - al [confirmar] se cierra el turno completo y, en modo Bluetooth, sale
 *    el texto de la jugada.
 */
class PartidaBackgammon(
    val modo: ModoBg,
    val enlace: Cable? = null,
    val miColor: Int = 0,
    val variante: Variante = Variante.NORMAL,
    primero: Int = 0,
    dadosDeSalida: IntArray? = null,
    tableroInicial: Tablero? = null,
    private val azar: Random = Random.Default,
) {
    /** El tablero al empezar el turno: deshacer vuelve a él. */
    var tableroDelTurno: Tablero = tableroInicial ?: Tablero.deSalida(variante); private set
    var tablero: Tablero = tableroDelTurno; private set
    var turno by mutableStateOf(primero); private set

    /** Los dados recién sacados; null cuando hay que tirar. */
    var dados by mutableStateOf<IntArray?>(null); private set
    val hechos = mutableStateListOf<Paso>()

    /** Sube con cada cambio para que la pantalla se redibuje. */
    var version by mutableStateOf(0); private set

    var aviso by mutableStateOf(""); private set
    var loQueHizoElOtro by mutableStateOf(""); private set
    /** La última jugada aplicada, para resaltarla en el tablero. */
    var ultima by mutableStateOf<Jugada?>(null); private set
    var esperando by mutableStateOf(false); private set
    var cableCaido by mutableStateOf(false); private set
    var descuadre by mutableStateOf(false); private set

    /** El color que abandonó, si alguno: gana el otro. */
    var abandono by mutableStateOf<Int?>(null); private set

    val final: Final
        get() {
            if (abandono != null) return Final.SENCILLA
            return comoTermino(tableroDelTurno, variante).second
        }

    val ganador: Int?
        get() {
            abandono?.let { return elOtro(it) }
            // Only confirmed turns count: the live board may hold the winning steps not yet
            // confirmed, and the turn must still be confirmed and sent.
            val g = comoTermino(tableroDelTurno, variante).first
            return if (g < 0) null else g
        }

    val terminada: Boolean get() = ganador != null

    private val correo = Correo(enlace, miColor)
    // The move or resignation that ends the game is resent too, until the other phone confirms it.
    val hayQueRepetir: Boolean get() = correo.esperandoConfirmacion && !cableCaido && !descuadre
    val vecesRepetido: Int get() = correo.repeticiones
    fun repetirLoQueFalta(): Boolean = correo.repetir()
    var avisosDelOtro by mutableStateOf(0); private set
    /** Registro para el resumen final: dados y jugada de cada turno. */
    val registro = mutableStateListOf<ApunteBg>()
    private val comienzo = System.currentTimeMillis()

    /** Las jugadas INTEGRAS que caben en estos dados desde el tablero del turno. */
    private var posibles = listOf<Jugada>()

    init {
        if (dadosDeSalida != null && dadosDeSalida.size == 2) {
            ponerDados(dadosDeSalida[0], dadosDeSalida[1])
        }
        aviso = textoDeTurno()
    }

    fun atendiendo(cable: Conversacion): PartidaBackgammon = apply {
        cable.alRecibir = { recibir(it) }
        cable.alCortarse = { seCortoElCable() }
    }

    // --------------------------------------------------------------- los dados

    val hayQueTirar: Boolean get() = dados == null && !terminada && puedoJugar()

    /** Tira los dos dados y prepara las jugadas legales con ellos. */
    fun tirar(): Boolean {
        if (!hayQueTirar) return false
        ponerDados(azar.nextInt(1, 7), azar.nextInt(1, 7))
        refrescar()
        return true
    }

    private fun ponerDados(d1: Int, d2: Int) {
        dados = intArrayOf(d1, d2)
        tableroDelTurno = tablero
        hechos.clear()
        // The legal moves are computed once per roll from the board at the start of the turn, and
        // every later step is checked against this list, so it must be refreshed here and nowhere
        // else while the turn is in progress.
        posibles = jugadasLegales(tablero, turno, d1, d2)
        aviso = textoDeTurno()
    }

    /** Los valores que te quedan: con el doble son cuatro de un mismo número. */
    fun dadosSinGastar(): List<Int> {
        val d = dados ?: return emptyList()
        // With a double there are four values to spend. For example, 3-3 gives [3,3,3,3]; after
        // two steps of 3, dadosSinGastar returns [3,3].
        val base = if (d[0] == d[1]) listOf(d[0], d[0], d[0], d[0]) else listOf(d[0], d[1])
        // Each die that has been used cancels one matching value only once, so duplicate values
        // are counted correctly. For example, 5-2 with one step of 5 leaves [2].
        val usados = hechos.map { it.dado }.toMutableList()
        val sin = mutableListOf<Int>()
        for (valor in base) {
            val i = usados.indexOf(valor)
            if (i >= 0) usados.removeAt(i) else sin.add(valor)
        }
        return sin
    }

    val jugadaCompleta: Boolean
        get() = dados != null && posibles.any { it.pasos == hechos.toList() }

    /** No hay ninguna jugada íntegra: el turno entero se queda en nada. */
    val bloqueado: Boolean
        get() = dados != null && posibles.size == 1 && posibles[0].pasos.isEmpty()

    fun puedoJugar(): Boolean {
        if (terminada || cableCaido || descuadre) return false
        return modo == ModoBg.MISMO_TELEFONO || (turno == miColor && !esperando)
    }

    // ----------------------------------------------------- un movimiento a la vez

    /**
     * Los pasos con los que se puede seguir: los siguientes de las jugadas
     * legales que empiezan por lo ya hecho.
     */
    fun pasosPosibles(): List<Paso> {
        val d = dados
        if (d == null || !puedoJugar()) return emptyList()
        val yaHechos = hechos.toList()
        return posibles
            .filter { it.pasos.size > yaHechos.size && it.pasos.take(yaHechos.size) == yaHechos }
            .map { it.pasos[yaHechos.size] }
            .distinct()
    }

    fun destinosDe(desde: Int): List<Paso> = pasosPosibles().filter { it.desde == desde }

    /** El jugador ejecuta uno de los pasos posibles. */
    fun dar(paso: Paso): Boolean {
        // Any step that is not among the possible ones is refused, so the board never leaves the
        // set of legal moves.
        if (paso !in pasosPosibles()) return false
        tablero = tablero.conMovimiento(turno, paso.desde, paso.hasta)
        hechos.add(paso)
        refrescar()
        return true
    }

    /** Quita el último movimiento de esta tirada. */
    fun deshacer(): Boolean {
        if (hechos.isEmpty()) return false
        hechos.removeAt(hechos.size - 1)
        // The board is rebuilt from the start of the turn by replaying the remaining steps,
        // because a move cannot be reversed directly.
        var t = tableroDelTurno
        for (p in hechos) t = t.conMovimiento(turno, p.desde, p.hasta)
        tablero = t
        refrescar()
        return true
    }

    fun deshacerTodo() {
        if (hechos.isEmpty()) return
        hechos.clear()
        tablero = tableroDelTurno
        refrescar()
    }

    /** Cierra el turno con lo que haya podido mover. Devuelve si se aceptó. */
    fun confirmar(): Boolean {
        // In Bluetooth mode you can only confirm on your own turn and when no reply is pending. A
        // lost connection or a mismatch blocks confirming in every mode.
        if (modo != ModoBg.MISMO_TELEFONO && (turno != miColor || esperando) || cableCaido || descuadre) return false
        val d = dados ?: return false
        // A partial move is rejected. An empty move is accepted only when the turn is blocked.
        if (!jugadaCompleta && !bloqueado) return false
        val jugada = Jugada(hechos.toList())
        anotar(turno, d, jugada)
        if (modo == ModoBg.BLUETOOTH) {
            // Waiting is not set if this move ends the game, since no reply will come.
            if (comoTermino(tablero, variante).first < 0) esperando = true
            val ok = correo.mandar(mensaje("jugada") {
                put("j", jugada.texto())
                put("dados", JSONArray().put(d[0]).put(d[1]))
            })
            // If sending fails, the turn is not passed, so the board and the steps stay as they
            // were.
            if (!ok) {
                // The move was not played, so it leaves the log too.
                registro.removeAt(registro.lastIndex)
                esperando = false; cableCaido = true
                aviso = "Se perdió la conexión"
                return false
            }
        }
        pasarTurno()
        return true
    }

    private fun pasarTurno() {
        // The last move is recorded before hechos is cleared, because it is built from those
        // steps.
        ultima = Jugada(hechos.toList())
        hechos.clear()
        dados = null
        posibles = emptyList()
        tableroDelTurno = tablero
        // When the game ends, the turn stays with the winner.
        if (!terminada) turno = elOtro(turno)
        refrescar()
    }

    // ------------------------------------------------------------------- otros

    fun rendirse() {
        if (terminada) return
        // In Bluetooth mode only your own color can resign. On a shared phone, the player whose
        // turn it is resigns.
        abandono = if (modo == ModoBg.BLUETOOTH) miColor else turno
        if (modo == ModoBg.BLUETOOTH) correo.mandar(mensaje("rendirse"))
        refrescar()
    }

    /**
     * Un mensaje ya partido. La jugada llega como TEXTO y se reconstruye
     * contra el tablero propio: si no cuadra, los dos tableros se han
     * separado y no se sigue jugando.
     */
    fun recibir(raiz: JSONObject) {
        when (correo.trato(raiz)) {
            Trato.NO_ES_PARA_MI, Trato.REPETIDO -> return
            Trato.NUEVO -> {}
        }
        when (raiz.optString("t")) {
            "jugada" -> {
                val arr = raiz.optJSONArray("dados")
                // The dice are valid only as an array of exactly two values within 1..6. Anything
                // else is treated as a mismatch and play stops.
                val d1 = arr?.let { a -> if (a.length() == 2) a.optInt(0) else null }
                val d2 = arr?.let { a -> if (a.length() == 2) a.optInt(1) else null }
                if (d1 == null || d2 == null || d1 !in 1..6 || d2 !in 1..6) { noCuadra(); return }
                val quien = turno
                // The text is rebuilt against this phone's own board with the received dice. If it
                // is null, the move was not legal here, meaning the two boards have drifted apart.
                val jugada = jugadaDeTexto(raiz.optString("j"), tablero, quien, d1, d2)
                if (jugada == null) { noCuadra(); return }
                tablero = jugada.aplicarSobre(tablero, quien)
                // The received move closes the opponent's turn, so it becomes the base for the
                // next turn.
                tableroDelTurno = tablero
                anotar(quien, intArrayOf(d1, d2), jugada)
                esperando = false
                loQueHizoElOtro = if (jugada.pasos.isEmpty()) "Sacó $d1 y $d2 y no pudo mover"
                else "Sacó $d1 y $d2 · ${jugada.texto()}"
                avisosDelOtro += 1
                ultima = jugada
                if (!terminada) turno = elOtro(quien)
                dados = null; hechos.clear(); posibles = emptyList()
                refrescar()
            }
            "rendirse" -> if (!terminada) {
                abandono = elOtro(miColor); avisosDelOtro += 1
                // After the opponent resigns, no confirmation is expected any more, so pending
                // repeats are dropped.
                correo.olvidar()
                loQueHizoElOtro = "Se rindió"
                refrescar()
            }
        }
    }

    private fun noCuadra() {
        descuadre = true; esperando = false
        aviso = "Algo no cuadra entre los dos teléfonos"
    }

    fun seCortoElCable() {
        if (terminada) { correo.olvidar(); return }
        cableCaido = true; esperando = false
        // The pending message is forgotten so that it is not repeated over a lost connection.
        correo.olvidar()
        aviso = "Se perdió la conexión"
    }

    private fun anotar(quien: Int, d: IntArray, jugada: Jugada) {
        val txt = if (jugada.pasos.isEmpty()) "${d[0]}-${d[1]}  (bloqueado)"
        else "${d[0]}-${d[1]}  ${jugada.texto()}"
        registro.add(ApunteBg(quien, txt))
    }

    private fun refrescar() {
        // version goes up on every change so the screen redraws even when the other values look
        // the same.
        version++
        aviso = textoDeTurno()
    }

    // --------------------------------------------------------------------- textos

    fun nombreDe(color: Int): String =
        when {
            color == BLANCAS -> "Blancas"
            else -> "Negras"
        }

    private fun textoDeTurno(): String {
        // The result takes priority over any turn message. A resignation is reported as an
        // abandonment rather than by the type of ending.
        ganador?.let { g ->
            val banda = when {
                abandono != null -> "Abandono"
                else -> when (final) {
                    Final.BACKGAMMON -> "¡Backgammon! Vale 3"
                    Final.GAMMON -> "¡Gammon! Vale 2"
                    else -> "Partida ganada"
                }
            }
            return if (modo == ModoBg.MISMO_TELEFONO)
                "$banda — ganan las ${nombreDe(g).lowercase()}"
            else if (g == miColor) "$banda — ganaste" else "$banda — perdiste"
        }
        if (bloqueado) return "Bloqueado: no hay ninguna jugada. Pasa turno"
        if (dados == null) {
            return when {
                modo == ModoBg.MISMO_TELEFONO -> "Tiran las ${nombreDe(turno).lowercase()}"
                turno == miColor -> "Te toca tirar"
                else -> "Tira tu rival"
            }
        }
        val quedan = dadosSinGastar()
        if (quedan.isEmpty()) return "Turno completo. Confirma"
        val txt = quedan.joinToString(" y ")
        return when {
            modo == ModoBg.MISMO_TELEFONO -> "Juegan las ${nombreDe(turno).lowercase()}: $txt"
            turno == miColor -> "Te queda por jugar: $txt"
            else -> "Juega tu rival"
        }
    }

    fun duracionSegundos(): Int = ((System.currentTimeMillis() - comienzo) / 1000).toInt()
    fun cuando(): Long = comienzo
}
