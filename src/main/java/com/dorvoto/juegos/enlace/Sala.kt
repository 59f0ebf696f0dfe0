package com.dorvoto.juegos.enlace

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.OutputStream
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONObject

private const val NOMBRE_SERVICIO = "JuegosSTT"
private const val TAG = "Sala"

/**
 * Fixed identifier shared by every phone; changing it stops them from finding each other.
 */
internal val UUID_JUEGOS: UUID = UUID.fromString("7b1f6a3c-9d42-4e58-8a10-2c6f0b3d5e91")

/**
 * Una sala de juego por Bluetooth para varios teléfonos.
 *
 * El que abre la sala es el anfitrión: tiene una conexión por cada
 * invitado y una [Mesa] que reparte los mensajes. Los demás solo
 * tienen una conexión, la del anfitrión.
 *
 * ```
 * ANFITRION (el que abre la sala)
 *   juego  ──────────── Mesa ────────── conexion 1  ── invitado
 *                           │          conexion 2  ── invitado
 *                           └──────────conexion 3  ── invitado
 *
 * CUALQUIERA DE LOS DEMAS
 *   juego ──────────────────────────────── conexion 0 ── anfitrion
 * ```
 *
 * Si el anfitrión se va, la sala se acaba para los demás. Si se va un
 * invitado, la mesa lo saca.
 */
class Sala(
    private val miNombre: String,
    private val juego: String,
    override val numerosValidos: List<Int>,
) : Encuentro, Conversacion, Conector {

    // ---------------------------------------------------------------
    //  Estado visible
    // ---------------------------------------------------------------

    var estado by mutableStateOf(EstadoSala.APAGADO); private set
    override var problema by mutableStateOf<String?>(null); private set
    override var soyAnfitrion by mutableStateOf(false); private set
    override var miSitio by mutableStateOf(0); private set
    override var empezada by mutableStateOf(false); private set
    override var opcionesAcordadas by mutableStateOf<JSONObject?>(null); private set

    private var puestosDeFuera by mutableStateOf<List<Puesto>>(emptyList())

    /**
     * La lista de quién hay. Para quien manda sale de la mesa. Para
     * los demás la mandó el anfitrión.
     */
    override val puestos: List<Puesto>
        get() = if (soyAnfitrion) mesa?.puestos ?: emptyList() else puestosDeFuera

    /** El nombre del primer puesto que no soy yo. */
    override val nombreDelOtro: String?
        get() = puestos.firstOrNull { !it.soyYo }?.nombre

    /** Se llama cada vez que cambia algo de la sala. */
    var alCambiar: (() -> Unit)? = null

    // ---------------------------------------------------------------
    //  Conector
    // ---------------------------------------------------------------

    override val estadoConexion: EstadoEnlace
        get() = when (estado) {
            EstadoSala.APAGADO -> EstadoEnlace.APAGADO
            EstadoSala.ABIERTA -> EstadoEnlace.ESPERANDO
            EstadoSala.CONECTANDO -> EstadoEnlace.CONECTANDO
            EstadoSala.DENTRO, EstadoSala.JUGANDO -> EstadoEnlace.CONECTADO
            EstadoSala.ERROR -> EstadoEnlace.ERROR
        }

    override val mensajeError: String? get() = problema

    override val listoParaSeguir: Boolean
        get() = estado == EstadoSala.ABIERTA || estado == EstadoSala.DENTRO
                || estado == EstadoSala.JUGANDO

    /** Cuántos cabezones hay, contándome. */
    val cuantosJugadores: Int get() = puestos.size

    /**
     * Se llama cuando se pierde una conexión. En el anfitrión, solo si
     * la partida ya empezó.
     */
    override var alCortarse: (() -> Unit)? = null

    private var vivo = false

    // ---------------------------------------------------------------
    //  Lo mío por dentro
    // ---------------------------------------------------------------

    /**
     * Las conexiones abiertas, por id. En el anfitrión, una por cada
     * invitado, desde 1. En los demás, solo la del anfitrión, con id 0.
     */
    private val conexiones = HashMap<Int, Conexion>()
    private var siguienteId = 1

    private var servidor: BluetoothServerSocket? = null
    private var mesa: Mesa? = null

    /** Dirección Bluetooth del primero que entró en la sala. */
    var direccionDelPrimero: String? = null
        private set

    /** Lo que llega antes de que el juego ponga `alRecibir`. */
    private val buzon = mutableListOf<JSONObject>()

    /** Al ponerlo, se le entrega enseguida lo que esperaba en el buzón. */
    override var alRecibir: ((JSONObject) -> Unit)? = null
        set(valor) {
            // The field is assigned before the pending messages are emptied out. A message
            // arriving meanwhile goes straight to the new callback instead of staying stuck in the
            // mailbox.
            field = valor
            if (valor != null) {
                // The mailbox is copied and emptied under the lock. The messages are delivered
                // outside it, so a callback that receives again cannot block on `buzon`.
                val pendientes = synchronized(buzon) {
                    buzon.toList().also { buzon.clear() }
                }
                pendientes.forEach(valor)
            }
        }

    // ---------------------------------------------------------------
    //  La bocina: por donde la mesa manda a cada conexión.
    // ---------------------------------------------------------------

    private val bocina = object : Bocina {
        override fun aUno(conexion: Int, obj: JSONObject): Boolean {
            val c = synchronized(conexiones) { conexiones[conexion] } ?: return false
            return mandarPorElCable(c, obj)
        }

        override fun conexiones(): List<Int> =
            synchronized(conexiones) { conexiones.keys.toList() }
    }

    // ---------------------------------------------------------------
    //  Abrir
    // ---------------------------------------------------------------

    override fun abrir(contexto: Context) {
        abrirSala(contexto)
    }

    fun abrirSala(contexto: Context) {
        val adaptador = adaptadorDe(contexto) ?: return
        // Any previous room or connection is closed before reusing the same object as host.
        cerrarTodo()

        soyAnfitrion = true
        miSitio = 0
        estado = EstadoSala.ABIERTA
        problema = null
        vivo = true

        // La mesa admite hasta el mayor de los números válidos.
        mesa = Mesa(miNombre, juego, numerosValidos.max(), bocina).apply {
            this.numerosValidos = this@Sala.numerosValidos
            alRecibirDelJuego = { obj -> entregar(obj) }
            alCambiar = { this@Sala.alCambiar?.invoke() }
            alEchar = { conexion, porQue ->
                // Se cierra la conexión del echado y se avisa por qué.
                synchronized(conexiones) { conexiones.remove(conexion) }
                    ?.let { runCatching { it.socket.close() } }
                this@Sala.problema = porQue
                this@Sala.alCambiar?.invoke()
            }
        }

        thread(isDaemon = true, name = "sala-puerta") {
            try {
                val s = adaptador.listenUsingRfcommWithServiceRecord(NOMBRE_SERVICIO, UUID_JUEGOS)
                // Only a non-null result is stored here; if another thread closes the server
                // first, `servidor?.accept()` yields null and the loop ends through `break`.
                servidor = s
                // `accept()` bloquea; cerrar el servidor desde otro hilo
                // lo despierta.
                while (vivo && !empezada && mesa?.lleno != true) {
                    val socket = servidor?.accept() ?: break
                    aceptar(socket)
                }
            } catch (e: Exception) {
                // Si la sala se cerró a propósito, no es un error.
                if (vivo && !empezada) {
                    fallar("No se pudo abrir la sala: ${e.message}")
                }
            } finally {
                runCatching { servidor?.close() }
                servidor = null
            }
        }
    }

    /** Da de alta al que llega y lo sienta en la mesa; si no cabe, lo cierra. */
    private fun aceptar(s: BluetoothSocket) {
        // Ids are only handed out by the listening thread and are never reused, even after a guest
        // leaves. Id 0 stays free for the link to the host on the guest side.
        val id = siguienteId++
        val c = Conexion(id, s)
        // The connection is registered before asking the table. That way, if the table sends
        // something to the newcomer while seating them, the bocina can already find the
        // connection.
        synchronized(conexiones) { conexiones[id] = c }

        // If the name cannot be read, an empty string is used, so the table always gets a non-null
        // name.
        val nombre = runCatching { s.remoteDevice?.name }.getOrNull().orEmpty()
        if (direccionDelPrimero == null) {
            direccionDelPrimero = runCatching { s.remoteDevice?.address }.getOrNull()
        }

        val m = mesa
        // A null result from `entra` means the table did not seat the guest. The socket is closed
        // and the id is dropped, but `direccionDelPrimero` keeps whatever was stored above.
        if (m == null || m.entra(id, nombre) == null) {
            // La mesa no lo admite.
            runCatching { s.close() }
            synchronized(conexiones) { conexiones.remove(id) }
            return
        }

        escuchar(c) { obj -> mesa?.recibeDe(id, obj) }
    }

    // ---------------------------------------------------------------
    //  Entrar
    // ---------------------------------------------------------------

    override fun entrar(contexto: Context, aparato: BluetoothDevice) {
        unirse(contexto, aparato)
    }

    override fun cerrar() = cortar()

    fun unirse(contexto: Context, aparato: BluetoothDevice) {
        val adaptador = adaptadorDe(contexto) ?: return
        // As in `abrirSala`, this closes any previous state before joining as a guest. `empezada`
        // and `mesa` are only reset by `cortar()`.
        cerrarTodo()

        soyAnfitrion = false
        estado = EstadoSala.CONECTANDO
        problema = null
        vivo = true

        // El sitio lo asigna el anfitrión al recibir el hola.
        thread(isDaemon = true, name = "sala-unirse") {
            try {
                // Discovery is cancelled first because an active search slows down or breaks the
                // RFCOMM connection. If cancelling fails, the connection is still attempted.
                runCatching { adaptador.cancelDiscovery() }
                val socket = aparato.createRfcommSocketToServiceRecord(UUID_JUEGOS)
                socket.connect()

                val c = Conexion(0, socket)
                synchronized(conexiones) { conexiones[0] = c }

                // This moves to DENTRO once the socket is connected, before the host has assigned
                // a seat or checked the protocol.
                estado = EstadoSala.DENTRO
                mandarPorElCable(c, hola(miNombre, juego, null))
                escuchar(c) { obj -> deLaSala(obj) }
            } catch (e: Exception) {
                if (vivo) {
                    fallar("No se pudo entrar. Comprueba que el otro teléfono tenga la sala abierta.")
                }
            }
        }
    }

    /**
     * Lo que manda el anfitrión: el sitio asignado, la lista de puestos
     * o la salida. Lo demás es del juego.
     */
    private fun deLaSala(obj: JSONObject) {
        when (obj.optString("t")) {
            "sitio" -> {
                // A missing `proto` counts as 1, so a host that does not send it is treated as a
                // different version and the room fails.
                if (obj.optInt("proto", 1) != 3) {
                    fallar("Los dos teléfonos tienen versiones distintas de Juegos. Actualiza el que esté más atrasado y vuelve a intentarlo.")
                    return
                }
                // Until the host replies, `miSitio` keeps the 0 set by an earlier `abrirSala` or
                // the initial value. When `n` is missing, 1 is used.
                miSitio = obj.optInt("n", 1)
                alCambiar?.invoke()
            }
            "sala" -> {
                puestosDeFuera = obj.optJSONArray("puestos")?.let { lista ->
                    (0 until lista.length()).map { i ->
                        val p = lista.getJSONObject(i)
                        val n = p.optInt("n")
                        // `soyYo` is computed from the `miSitio` in effect when the list arrives.
                        // If the list comes before `sitio`, no seat will be marked as mine until
                        // another list is received.
                        Puesto(
                            n,
                            p.optString("nombre"),
                            p.optBoolean("listo"),
                            n == miSitio,
                            n == 0,
                        )
                    }
                } ?: emptyList()
                alCambiar?.invoke()
            }
            "empezar" -> {
                opcionesAcordadas = obj.optJSONObject("opciones")
                empezada = true
                estado = EstadoSala.JUGANDO
                alCambiar?.invoke()
            }
            else -> entregar(obj)
        }
    }

    // ---------------------------------------------------------------
    //  El protocolo de arriba
    // ---------------------------------------------------------------

    override fun decirListo(listo: Boolean) {
        if (soyAnfitrion) {
            mesa?.yoListo(listo)
        } else {
            synchronized(conexiones) { conexiones[0] }?.let {
                mandarPorElCable(it, preparado(listo))
            }
        }
        // Se avisa enseguida, sin esperar respuesta.
        alCambiar?.invoke()
    }

    override fun empezarYa(opciones: JSONObject?) {
        if (!soyAnfitrion) return
        // Nothing changes unless the table agrees to start, so the host never sets `empezada` on
        // its own.
        if (mesa?.darLaSalida(opciones) != true) return
        opcionesAcordadas = opciones
        empezada = true
        estado = EstadoSala.JUGANDO
        // Se cierra la puerta: ya no entra nadie más.
        runCatching { servidor?.close() }
        servidor = null
        alCambiar?.invoke()
    }

    // ---------------------------------------------------------------
    //  Conversación
    // ---------------------------------------------------------------

    /**
     * El anfitrión manda a través de la mesa; los demás, directo al
     * anfitrión.
     */
    override fun mandar(obj: JSONObject): Boolean {
        if (soyAnfitrion) return mesa?.mandarDelJuego(obj) ?: false
        val conexion = synchronized(conexiones) { conexiones[0] } ?: return false
        return mandarPorElCable(conexion, obj)
    }

    /** Si el juego ya puso `alRecibir`, se lo entrega; si no, queda en el buzón. */
    private fun entregar(obj: JSONObject) {
        val juego = alRecibir
        // This read and the add are not atomic with the `alRecibir` setter. The order in that
        // setter is what keeps the mailbox from holding messages indefinitely.
        if (juego == null) synchronized(buzon) { buzon.add(obj) }
        else juego(obj)
    }

    // ---------------------------------------------------------------
    //  Por debajo
    // ---------------------------------------------------------------

    private class Conexion(val id: Int, val socket: BluetoothSocket) {
        val salida: OutputStream = socket.outputStream
    }

    private fun mandarPorElCable(c: Conexion, obj: JSONObject): Boolean {
        return try {
            // Each message is one JSON object followed by a newline, encoded as UTF-8. This
            // matches the `readLine()` in `escuchar`.
            c.salida.write((obj.toString() + "\n").toByteArray(Charsets.UTF_8))
            c.salida.flush()
            true
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo mandar a ${c.id}: ${e.message}")
            false
        }
    }

    private fun escuchar(c: Conexion, queHacer: (JSONObject) -> Unit) {
        thread(isDaemon = true, name = "sala-escuchar-${c.id}") {
            try {
                val lector = c.socket.inputStream.bufferedReader(Charsets.UTF_8)
                // When `vivo` becomes false, the loop only notices after `readLine` returns.
                // `cerrarTodo` closes the socket so that the read is interrupted.
                while (vivo) {
                    val linea = lector.readLine() ?: break
                    if (linea.isBlank()) continue
                    // A line that is not valid JSON is logged and skipped without cutting the
                    // connection.
                    val obj = runCatching { JSONObject(linea) }.getOrNull()
                    if (obj == null) { Log.w(TAG, "Llegó una línea que no se entiende"); continue }
                    queHacer(obj)
                }
            } catch (e: Exception) {
                Log.i(TAG, "Se cortó la escucha de ${c.id}: ${e.message}")
            } finally {
                // `seFue` always runs, whether the other side closed, the read failed, or `vivo`
                // was turned off.
                seFue(c)
            }
        }
    }

    /**
     * Una conexión se cerró. En el anfitrión se saca de la mesa; en los
     * demás se acaba la sala.
     */
    private fun seFue(c: Conexion) {
        synchronized(conexiones) { conexiones.remove(c.id) }
        runCatching { c.socket.close() }

        // When the room was closed on purpose or had already failed, the other callbacks are not
        // fired.
        if (!vivo) return

        if (soyAnfitrion) {
            // La mesa anota quién se fue.
            mesa?.sale(c.id)
            alCambiar?.invoke()
            // On the host, a guest leaving before the start only updates the list. `alCortarse` is
            // only called during a game.
            if (empezada) alCortarse?.invoke()
        } else {
            vivo = false
            estado = EstadoSala.APAGADO
            problema = "Se perdió la conexión con el anfitrión"
            alCambiar?.invoke()
            alCortarse?.invoke()
        }
    }

    /** Cierra todo y deja la sala vacía. */
    fun cortar() {
        // `vivo` is turned off before closing, so the threads that wake up do not treat the
        // closure as a failure or a loss.
        vivo = false
        cerrarTodo()
        estado = EstadoSala.APAGADO
        synchronized(buzon) { buzon.clear() }
        empezada = false
        opcionesAcordadas = null
        puestosDeFuera = emptyList()
        // After this, `puestos` on the host is empty until the next `abrirSala`.
        mesa = null
    }

    private fun cerrarTodo() {
        runCatching { servidor?.close() }
        servidor = null
        synchronized(conexiones) {
            conexiones.values.forEach { runCatching { it.socket.close() } }
            conexiones.clear()
        }
    }

    private fun fallar(texto: String) {
        vivo = false
        cerrarTodo()
        problema = texto
        estado = EstadoSala.ERROR
        alCambiar?.invoke()
    }

    private fun adaptadorDe(@Suppress("UNUSED_PARAMETER") contexto: Context): BluetoothAdapter? {
        val a = BluetoothAdapter.getDefaultAdapter()
        when {
            // `fallar` leaves the room in ERROR with the message, and the caller gets null and
            // does nothing more.
            a == null -> fallar("Este teléfono no tiene Bluetooth.")
            !a.isEnabled -> fallar("El Bluetooth está apagado. Enciéndelo y vuelve a intentarlo.")
            else -> return a
        }
        return null
    }
}
