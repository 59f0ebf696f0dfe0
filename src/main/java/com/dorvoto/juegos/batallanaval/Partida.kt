package com.dorvoto.juegos.batallanaval

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dorvoto.juegos.PartidaGuardada
import com.dorvoto.juegos.enlace.Cable
import com.dorvoto.juegos.enlace.disparo
import com.dorvoto.juegos.enlace.listo
import com.dorvoto.juegos.enlace.mensaje
import com.dorvoto.juegos.enlace.resultado
import com.dorvoto.juegos.enlace.revelar
import com.dorvoto.juegos.parteAJson
import org.json.JSONArray
import org.json.JSONObject
import kotlin.random.Random

/** Cuántas casillas del radar están marcadas como tocada o hundida. */
fun Radar.casillasTocadasOHundidas() = (0 until CASILLAS).count {
    // Goes through the whole 10x10 board, indices 0 to 99.
    when (marca(it)) { Marca.TOCADO, Marca.HUNDIDO -> true; else -> false }
}

/**
 * Estado y REGLAS de una partida, sin saber nada de dibujo.
 *
 *   - Cada jugador tiene SU mar (aquí, [miMar]) y APUNTA sobre una
 *     hoja aparte ([miRadar]) que solo alimentan los resultados.
 */
class Partida(
    val modo: Modo,
    val op: Opciones,
    val nivel: Nivel = Nivel.DE_FABRICA,
    val enlace: Cable? = null,
    /** En bluetooth: quién dispara primero. */
    private val empiezoYo: Boolean = true,
    private val azar: Random = Random.Default,
) {
    var fase by mutableStateOf(Fase.COLOCANDO); private set
    /**
     * This only holds for the initial value; in machine mode miFlotaEsta always gives the first
     * turn to me.
     */
    var miTurno by mutableStateOf(empiezoYo); private set
    var desenlace by mutableStateOf<Desenlace?>(null); private set

    /** Una línea por tiro, mío o suyo. */
    val parte = mutableStateListOf<Linea>()

    /** Último aviso suelto para el jugador. */
    var aviso by mutableStateOf(""); private set

    /** El rival tiene el tiro en curso: la máquina pensando o un disparo
     *  mío esperando respuesta por el cable. */
    var rivalPensando by mutableStateOf(false); private set

    /** Último tiro mío (índice). */
    var ultimaMia by mutableStateOf<Int?>(null); private set

    /** Último tiro que me dieron (índice). */
    var ultimaSuya by mutableStateOf<Int?>(null); private set
    var loQueHizoElOtro by mutableStateOf(""); private set

    /** Su flota &mdash;y si cuadra con su huella&mdash; al revelarse al cierre. */
    var flotaDelRival by mutableStateOf<List<Barco>?>(null); private set
    var huellaDelRivalCuadra by mutableStateOf<Boolean?>(null); private set
    private var huellaDelRival: String? = null

    // ── El tablero ──
    lateinit var miMar: Mar
        private set
    val miRadar = Radar(op)
    private val radarRival = Radar(op)
    private val maquina = Maquina(nivel, azar)
    /**
     * Sixteen random hex characters drawn from azar, so with a seeded Random the salt can be
     * reproduced.
     */
    private val miSal = (1..16).map { "abcdef0123456789".random(azar) }.joinToString("")

    /** Cuándo empezó; el guardado calcula con esto los segundos jugados. */
    private val comienzo = System.currentTimeMillis()

    val casillasTotales = op.flota.casillasTotales()
    /** Cuántas celdas del mar enemigo ya están marcadas (tocadas u
     *  hundidas). */
    val leHeDado: Int get() = miRadar.casillasTocadasOHundidas()
    /** Cuántas celdas de tu mar tocaron hasta ahora. */
    val meHanDado: Int get() = if (::miMar.isInitialized) miMar.casillasTocadas() else 0

    /** Tu flota ya está en el agua. En bluetooth manda la huella, para que
     *  la flota no se pueda cambiar después sin que se note. */
    fun miFlotaEsta(barcos: List<Barco>) {
        miMar = Mar(op, barcos)
        when (modo) {
            Modo.MAQUINA -> {
                // Si la colocación al azar no sale con la primera variante, se usa la otra.
                marRival = Mar(op, colocarAlAzar(op, azar, true) ?: colocarAlAzar(op, azar, false)!!)
                fase = Fase.JUGANDO
                miTurno = true
                aviso = "Tu turno"
            }
            Modo.BLUETOOTH -> {
                // The fingerprint is salted with miSal, so the other side cannot work out my fleet
                // from it; the salt is only sent in "revelar".
                enlace?.mandar(listo(miMar.huella(miSal)))
                if (otroListo) empezarBluetooth()
                else {
                    fase = Fase.ESPERANDO_AL_OTRO
                    aviso = "Esperando a que ${nombreRival()} coloque su flota…"
                }
            }
        }
    }

    private fun empezarBluetooth() {
        fase = Fase.JUGANDO
        miTurno = empiezoYo
        aviso = if (miTurno) "Tu turno" else "Turno de ${nombreRival()}"
    }

    private var otroListo = false
    private fun nombreRival() = enlace?.nombreDelOtro ?: "tu rival"

    /** Su mar, solo en modo máquina. */
    private var marRival: Mar? = null

    // ── Disparar ──

    fun puedoDisparar(i: Int) =
        fase == Fase.JUGANDO && miTurno && !rivalPensando && !miRadar.yaDisparado(i)

    fun disparar(i: Int) {
        if (!puedoDisparar(i)) return
        when (modo) {
            Modo.MAQUINA -> {
                // In machine mode marRival is set in miFlotaEsta before the phase becomes JUGANDO,
                // and puedoDisparar requires JUGANDO.
                val mar = marRival!!
                val t = mar.recibir(i)
                apuntarMiTiro(t)
                if (mar.todoHundido()) return terminar(Desenlace.GANE)
                // With repetirAlAcertar, any hit (touched or sunk) keeps the turn; only water
                // passes it on.
                if (op.repetirAlAcertar && t.resultado != Resultado.AGUA) {
                    aviso = "${textoDe(t)} — repites"
                    return
                }
                miTurno = false
                rivalPensando = true
                aviso = "Turno del ${nivel.etiqueta.lowercase()}"
            }
            Modo.BLUETOOTH -> {
                // Set before sending so a second tap cannot fire again while this shot is in
                // flight; it is cleared only when a "resultado" arrives, when sending fails, or
                // when the cable drops.
                rivalPensando = true                        // hasta que llegue el resultado
                if (enlace?.mandar(disparo(i)) != true) {
                    rivalPensando = false
                    aviso = "Se perdió la conexión"
                }
            }
        }
    }

    /**
     * Turno de la máquina: dispara sobre mi mar y, si acierta y las
     * opciones lo permiten, vuelve a tirar.
     */
    fun turnoDeLaMaquina() {
        // Guard against a stale call after the game ended or the turn came back to me; it also
        // clears the thinking flag so the board does not stay locked.
        if (fase != Fase.JUGANDO || miTurno) { rivalPensando = false; return }
        val i = maquina.elegirDisparo(radarRival)
        val t = miMar.recibir(i)
        radarRival.apuntar(t)
        apuntarSuTiro(i, t)
        // The thinking flag is cleared before terminar, although terminar clears it as well.
        if (miMar.todoHundido()) { rivalPensando = false; return terminar(Desenlace.PERDI) }
        if (op.repetirAlAcertar && t.resultado != Resultado.AGUA) {
            aviso = "Te dio en ${nombreCasilla(i)} y repite"
            // The caller is expected to call this method again while rivalPensando stays true.
            return                                                 // rivalPensando sigue activo: vuelve a tirar
        }
        rivalPensando = false
        miTurno = true
        aviso = "Tu turno"
    }

    // ── Lo que llega por el cable ──

    fun recibir(m: JSONObject) {
        when (m.optString("t")) {
            "resultado" -> {
                // Cleared before the index check, so a malformed result with a bad index still
                // releases the turn lock instead of leaving me stuck waiting.
                rivalPensando = false
                val i = m.optInt("i", -1)
                // Indices outside 0..99 are ignored, which assumes a 10x10 board; a message
                // without "i" gets -1 and is dropped too.
                if (i !in 0..99) return
                val t = Tiro(
                    casilla = i,
                    resultado = when (m.optString("r")) {
                        "hundido" -> Resultado.HUNDIDO
                        "tocado" -> Resultado.TOCADO
                        else -> Resultado.AGUA
                    },
                    barco = m.optString("barco").ifBlank { null },
                    aguaAlrededor = m.optJSONArray("halo")?.let { a ->
                        (0 until a.length()).map { a.getInt(it) }
                    }.orEmpty(),
                )
                apuntarMiTiro(t)
                // Fin por conteo de casillas acertadas, no por el resultado del último tiro.
                if (miRadar.casillasTocadasOHundidas() >= casillasTotales) {
                    enlace?.mandar(revelar(miMar.aJson(), miSal))
                    return terminar(Desenlace.GANE)
                }
                if (op.repetirAlAcertar && t.resultado != Resultado.AGUA) {
                    aviso = "${textoDe(t)} — repites"
                    return
                }
                miTurno = false
                aviso = "Turno de ${nombreRival()}"
            }
            "disparo" -> {
                // A shot that arrives before my fleet exists is dropped, because recibir on an
                // uninitialised miMar would throw.
                if (!::miMar.isInitialized) return
                val i = m.optInt("i", -1)
                if (i !in 0..99) return
                val t = miMar.recibir(i)
                // The result is sent back before any local bookkeeping, so the other side learns
                // the outcome even when this shot ends the game here.
                enlace?.mandar(resultado(i, t.resultado.name.lowercase(), t.barco, t.aguaAlrededor))
                apuntarSuTiro(i, t)
                if (miMar.todoHundido()) {
                    // The loser reveals its fleet and salt so the winner can check it against the
                    // fingerprint received in "listo".
                    enlace?.mandar(revelar(miMar.aJson(), miSal))
                    return terminar(Desenlace.PERDI)
                }
                if (op.repetirAlAcertar && t.resultado != Resultado.AGUA) {
                    aviso = "Te dio en ${nombreCasilla(i)} y repite"
                    return
                }
                miTurno = true
                aviso = "Tu turno"
            }
            "listo" -> {
                // A blank fingerprint is stored as null, and then huellaDelRivalCuadra stays null
                // after the reveal, meaning "not checked" and not "mismatch".
                huellaDelRival = m.optString("huella").ifBlank { null }
                otroListo = true
                // Si todavía estoy colocando, la partida empieza cuando termine
                // de colocar (ver miFlotaEsta).
                if (fase == Fase.ESPERANDO_AL_OTRO) {
                    empezarBluetooth()
                }
            }
            "revelar" -> {
                // Si la huella coincide con la que mandó al empezar, no cambió
                // la flota durante la partida.
                val flota = runCatching {
                    // A malformed fleet in "revelar" is ignored without touching the state.
                    Mar.barcosDeJson(m.getJSONArray("barcos"))
                }.getOrNull() ?: return
                flotaDelRival = flota
                val sal = m.optString("sal")
                huellaDelRivalCuadra =
                    huellaDelRival?.let { Mar.huellaDe(flota, sal) == it }
            }
            "rendirse" -> {
                // Ignored after the end, so a rival who surrenders after losing cannot turn my
                // defeat into a win.
                if (fase == Fase.FIN) return
                aviso = "${nombreRival()} se rindió"
                terminar(Desenlace.GANE)
            }
        }
    }

    /** Se cayó el cable. */
    fun seCortoElCable() {
        // After the end, a dropped cable leaves the final message untouched.
        if (fase == Fase.FIN) return
        aviso = "Se perdió la conexión con ${nombreRival()}"
        rivalPensando = false
    }

    /** "Me rindo": en bluetooth aviso al otro y le muestro mi flota. */
    fun rendirse() {
        if (fase == Fase.FIN) return
        if (modo == Modo.BLUETOOTH) {
            enlace?.mandar(mensaje("rendirse"))
            // Surrendering reveals the fleet just like losing does, so the rival can verify the
            // fingerprint.
            enlace?.mandar(revelar(miMar.aJson(), miSal))
        }
        terminar(Desenlace.ABANDONO)
    }

    /** Ids de mis barcos ya hundidos. */
    fun misBarcosHundidos(): Set<Int> {
        if (!::miMar.isInitialized) return emptySet()
        return miMar.barcos.filter(miMar::estaHundido).map { it.pieza.id }.toSet()
    }

    /** Ids de sus barcos hundidos: solo si las opciones dicen cuál se hundió. */
    fun susBarcosHundidos(): Set<Int> {
        if (!op.decirCualSeHundio) return emptySet()
        // Each sunk name consumes one piece from a mutable copy. For example, with two pieces
        // named the same and one sunk, only the first id is returned.
        val quedan = op.flota.piezas().toMutableList()
        val ids = HashSet<Int>()
        // Cada nombre hundido gasta una pieza, así dos barcos iguales cuentan por separado.
        for (nombre in miRadar.hundidos) {
            val pieza = quedan.firstOrNull { it.nombre == nombre }
            if (pieza != null) {
                quedan.remove(pieza)
                ids.add(pieza.id)
            }
        }
        return ids
    }

    private fun terminar(como: Desenlace) {
        fase = Fase.FIN
        desenlace = como
        rivalPensando = false
        aviso = when (como) {
            Desenlace.GANE -> "Ganaste"
            Desenlace.PERDI -> "Perdiste"
            Desenlace.ABANDONO -> "Te rendiste"
        }
        // En bluetooth la flota del rival llega con el mensaje "revelar".
        if (modo == Modo.MAQUINA) flotaDelRival = marRival?.barcos
    }

    // ── internos ──

    private fun apuntarMiTiro(t: Tiro) {
        miRadar.apuntar(t)
        ultimaMia = t.casilla
        parte.add(Linea(true, "${nombreCasilla(t.casilla)} · ${textoDe(t)}"))
        aviso = when (t.resultado) {
            Resultado.AGUA -> "Agua en ${nombreCasilla(t.casilla)}"
            Resultado.TOCADO -> "¡Tocado en ${nombreCasilla(t.casilla)}!"
            Resultado.HUNDIDO -> t.barco?.let { "¡Hundiste su ${it.lowercase()}!" } ?: "¡Hundido!"
        }
    }

    private fun apuntarSuTiro(i: Int, t: Tiro) {
        ultimaSuya = i
        parte.add(Linea(false, "${nombreCasilla(i)} · ${textoDe(t)}"))
        loQueHizoElOtro = when (t.resultado) {
            Resultado.AGUA -> "Te disparó en ${nombreCasilla(i)} · agua"
            Resultado.TOCADO -> "Te dio en ${nombreCasilla(i)}"
            Resultado.HUNDIDO -> t.barco?.let { "Te hundió el ${it.lowercase()}" } ?: "Te hundió un barco"
        }
    }

    private fun textoDe(t: Tiro) = when (t.resultado) {
        Resultado.AGUA -> "Agua"
        Resultado.TOCADO -> "Tocado"
        Resultado.HUNDIDO -> t.barco?.let { "Hundido: ${it.lowercase()}" } ?: "Hundido"
    }

    // ── Persistencia ─────────────────────────────────────────────────

    /** Foto de la partida para guardarla. */
    fun paraGuardar(juego: String) = PartidaGuardada(
        juego = juego,
        cuando = comienzo,
        duracion = ((System.currentTimeMillis() - comienzo) / 1000).toInt(),
        rival = when (modo) {
            Modo.MAQUINA -> nivel.etiqueta
            Modo.BLUETOOTH -> nombreRival()
        },
        porBluetooth = modo == Modo.BLUETOOTH,
        resultado = when (desenlace) {
            Desenlace.GANE -> "gane"
            Desenlace.PERDI -> "perdi"
            else -> "abandono"
        },
        misDisparos = parte.count { it.mia },
        susDisparos = parte.count { !it.mia },
        misAciertos = leHeDado,
        susAciertos = meHanDado,
        casillas = casillasTotales,
        reglas = op.aJson().toString(),
        miFlota = if (::miMar.isInitialized) miMar.aJson().toString() else null,
        suFlota = flotaDelRival?.let { flota ->
            JSONArray().apply {
                flota.forEach { b ->
                    put(JSONObject()
                        .put("id", b.pieza.id).put("n", b.pieza.nombre)
                        .put("l", b.pieza.largo).put("c", b.col)
                        .put("f", b.fil).put("h", b.horizontal))
                }
            }.toString()
        },
        parte = parteAJson(parte.map { it.mia to it.texto }),
    )
}
