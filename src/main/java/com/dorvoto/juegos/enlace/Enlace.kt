package com.dorvoto.juegos.enlace

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Habla con el otro teléfono por Bluetooth clásico (RFCOMM). Sirve para CUALQUIER
 * juego: pasa los mensajes en los dos sentidos. Publica el [estado] para que cada
 * pantalla se dibuje sola cuando se enlaza, cuando falla o cuando el otro se va.
 *
 * Guarda también qué ofreció el otro en el saludo ([opcionesDelOtro]) por si una
 * pantalla quiere leerlas.
 *
 * El que Invita ([invitar]) queda escuchando; el que se Une ([unirse]) entra
 * directo. Cuando hay enchufe abierto, [arrancarConversacion] escucha y reparte cada
 * mensaje ([repartir]); [mandar] los envía al otro ([Cable]).
 */
class Enlace : Cable {

    var estado: EstadoEnlace by mutableStateOf(EstadoEnlace.APAGADO)
        private set
    var mensajeError: String? by mutableStateOf(null)
        private set
    /** Cómo se llama el teléfono del otro. Se llena en el saludo. */
    override var nombreDelOtro: String? by mutableStateOf(null)

    /** Las opciones de juego que mandó el otro en el saludo, para las pantallas que quieran leerlas. */
    var opcionesDelOtro: JSONObject? = null
        private set

    /** Lo que hace la pantalla con cada mensaje del otro. Apenas lo pone, se le vacía el buzón. */
    var alRecibir: ((JSONObject) -> Unit)? = null
        set(valor) {
            field = valor
            // The buffered messages are copied and cleared under the lock, then delivered outside
            // it, so the listener thread can keep adding without waiting on the screen's handler.
            if (valor != null) synchronized(buzon) {
                buzon.toList().also { buzon.clear() }
            }.forEach(valor)
        }

    /** Se llama cuando llega el "hola" del otro, o enseguida si ya había llegado. */
    var alSaludar: (() -> Unit)? = null
        set(valor) {
            field = valor
            // A greeting that arrived before the screen set this handler is not lost: it fires
            // right away on assignment.
            if (valor != null && yaSaludo) valor()
        }

    /** Se llama si el otro se desconecta estando ya conectados. */
    var alCortarse: (() -> Unit)? = null

    val conectado: Boolean get() = estado == EstadoEnlace.CONECTADO

    private var servidor: BluetoothServerSocket? = null
    private var enchufe: BluetoothSocket? = null
    private var salida: OutputStream? = null
    /**
     * Written from the caller's thread and read by the listener threads; false tells the catch and
     * finally blocks that the close was intentional, so no error or cut callback fires.
     */
    @Volatile private var vivo = false
    @Volatile private var yaSaludo = false
    private val buzon = ArrayList<JSONObject>()

    /** Queda esperando que el otro del par se conecte (abre el enchufe y acepta). */
    @SuppressLint("MissingPermission")
    fun invitar(contexto: Context) {
        val adaptador = adaptadorDe(contexto) ?: return
        // Closing first drops any previous server or socket so a second invite or join doesn't
        // leave an old one listening or open.
        cerrarTodo()
        estado = EstadoEnlace.ESPERANDO
        mensajeError = null
        olvidarAlOtro()
        vivo = true
        thread(name = "enlace-invitar", isDaemon = true) {
            try {
                val publicado = adaptador.listenUsingRfcommWithServiceRecord(NOMBRE_SERVICIO, UUID_JUEGOS)
                servidor = publicado
                // accept() blocks until the other phone connects; cortar() closing the server
                // socket makes it throw, and vivo being false keeps that from becoming an error.
                val llegado = publicado.accept()
                runCatching { servidor?.close() }
                servidor = null
                arrancarConversacion(llegado)
            } catch (e: Exception) {
                if (vivo) fallar("No se pudo abrir la partida: ${e.message}")
            }
        }
    }

    /** Entra a la partida del otro que ya viene de elegir en el [Buscador]. */
    @SuppressLint("MissingPermission")
    fun unirse(contexto: Context, aparato: BluetoothDevice) {
        val adaptador = adaptadorDe(contexto) ?: return
        cerrarTodo()
        estado = EstadoEnlace.CONECTANDO
        mensajeError = null
        olvidarAlOtro()
        vivo = true
        thread(name = "enlace-unirse", isDaemon = true) {
            // Discovery is cancelled before connect() because an ongoing scan slows or breaks
            // RFCOMM connections.
            runCatching { adaptador.cancelDiscovery() }
            try {
                val socket = aparato.createRfcommSocketToServiceRecord(UUID_JUEGOS)
                // Kept in enchufe while it connects, so cortar() or a failure closes it too.
                enchufe = socket
                socket.connect()
                arrancarConversacion(socket)
            } catch (e: Exception) {
                if (vivo) fallar("No se pudo conectar. Comprueba que el otro teléfono esté esperando en «Invitar».")
            }
        }
    }

    /** Con enchufe abierto queda conectado y arranca la escucha en otro hilo. */
    private fun arrancarConversacion(s: BluetoothSocket) {
        enchufe = s
        salida = s.outputStream
        // Messages may be sent as soon as this is set, since salida is assigned first.
        estado = EstadoEnlace.CONECTADO

        thread(name = "enlace-escuchar", isDaemon = true) {
            try {
                val lector = BufferedReader(InputStreamReader(s.inputStream, Charsets.UTF_8))
                // One JSON object per line: mandar() writes a newline after each message, so
                // readLine() splits them back.
                while (vivo) {
                    // A null line means the other side closed the stream, ending the loop
                    // normally.
                    val linea = lector.readLine() ?: break
                    if (linea.isBlank()) continue
                    val msg = runCatching { JSONObject(linea) }.getOrNull()
                    // A bad line is skipped instead of dropping the connection.
                    if (msg == null) { Log.w(TAG, "Llego una linea que no se entiende"); continue }
                    repartir(msg)
                }
            } catch (e: Exception) {
                Log.i(TAG, "Se corto la escucha: ${e.message}")
            } finally {
                // Only an unexpected end (the other left or the stream failed) reports a cut;
                // after cortar() or fallar() vivo is already false. Once a later invitar or unirse
                // has replaced this socket, its end is not this link's to report or close.
                if (enchufe === s) {
                    if (vivo) {
                        vivo = false
                        estado = EstadoEnlace.APAGADO
                        alCortarse?.invoke()
                    }
                    cerrarTodo()
                }
            }
        }
    }

    /**
     * Reparte un mensaje: el saludo lo atiende esta clase y guarda nombre y opciones;
     * todo lo demás llega a [alRecibir], o espera en el buzón si todavía no hay quien lo reciba.
     */
    private fun repartir(obj: JSONObject) {
        if (obj.optString("t") == Msg.HOLA) {
            // Name and options are saved even if the version check below fails.
            nombreDelOtro = obj.optString("nombre").ifBlank { "Tu rival" }
            opcionesDelOtro = obj.optJSONObject("opciones")
            // Con versiones distintas del protocolo no se juega.
            if (obj.optInt("proto", 1) != PROTOCOLO) {
                fallar("Los dos teléfonos tienen versiones distintas de Juegos. Actualiza el que esté más atrasado y vuelve a intentarlo.")
                return
            }
            yaSaludo = true
            alSaludar?.invoke()
            return
        }
        // Nothing is dropped while no screen listens; cortar() empties this buffer. The check and
        // the add share the lock with alRecibir's drain, so a screen that sets it meanwhile still
        // gets the message.
        val enviarAPantalla = synchronized(buzon) { alRecibir.also { if (it == null) buzon.add(obj) } }
        enviarAPantalla?.invoke(obj)
    }

    /** Manda un mensaje al otro. Devuelve false si ya no hay enlace o no se pudo mandar. */
    override fun mandar(obj: JSONObject): Boolean {
        val sale = salida ?: return false
        return try {
            // The trailing newline is the message boundary the reader's readLine() relies on.
            sale.write((obj.toString() + "\n").toByteArray(Charsets.UTF_8))
            sale.flush()
            true
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo mandar: ${e.message}")
            false
        }
    }

    /** Corta el enlace y vuelve a apagado. */
    fun cortar() {
        vivo = false
        cerrarTodo()
        estado = EstadoEnlace.APAGADO
        // Clearing greeting, buffer and the finished game's handlers keeps a later connection from
        // seeing data from the previous peer, and its early messages wait in the buffer.
        alRecibir = null
        alCortarse = null
        alSaludar = null
        olvidarAlOtro()
    }

    /**
     * A new invitar or unirse starts with no greeting, buffer or name from the previous peer, even
     * when that link ended by the other leaving or by a failure rather than by cortar().
     */
    private fun olvidarAlOtro() {
        synchronized(buzon) { buzon.clear() }
        yaSaludo = false
        opcionesDelOtro = null
        nombreDelOtro = null
    }

    private fun cerrarTodo() {
        runCatching { servidor?.close() }
        servidor = null
        runCatching { enchufe?.close() }
        enchufe = null
        salida = null
    }

    /**
     * vivo goes false before closing so the threads whose sockets close don't report a second
     * error or a cut.
     */
    private fun fallar(texto: String) {
        vivo = false
        cerrarTodo()
        mensajeError = texto
        estado = EstadoEnlace.ERROR
    }

    private fun adaptadorDe(contexto: Context): BluetoothAdapter? {
        val adaptador = BluetoothAdapter.getDefaultAdapter()
        if (adaptador == null) {
            fallar("Este teléfono no tiene Bluetooth. Puedes jugar contra la máquina.")
            return null
        }
        if (!adaptador.isEnabled) {
            fallar("El Bluetooth está apagado. Enciéndelo y vuelve a intentarlo.")
            return null
        }
        return adaptador
    }
}

private const val NOMBRE_SERVICIO = "JuegosSTT"
private const val TAG = "Enlace"
