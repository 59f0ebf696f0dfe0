package com.dorvoto.juegos

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Actualizaciones in-app: el telefono mira solo si hay version nueva, se la
 * baja y lanza el instalador de Android. Instalar exige que el usuario pulse
 * "Instalar" dentro del instalador (una APK no puede cambiarse a si misma en
 * silencio).
 *
 * El juego solo lo llama una vez, en alAbrir.
 */
object Actualizador {

    // Si es false, la app no busca ni instala actualizaciones por su cuenta.
    const val ACTUALIZACION_PROPIA = true

    // Codigo de version de esta compilacion.
    private const val VERSION_REAL = BuildConfig.VERSION_CODE
    /**
     * The server answers with a JSON object, read as "codigo", "nombre", "url", "novedades" (or
     * "notas") and "obligatoria".
     */
    private const val URL_VERSION = "https://updates.example/app/version.json"

    private const val PREFS = "actualizador"
    private const val CLAVE_ULTIMA = "ultima_comprobacion"
    /**
     * Holds the version code of the APK already downloaded, so the next launch can tell whether
     * the file is still newer than this build.
     */
    private const val CLAVE_PENDIENTE = "codigo_descargado"
    /**
     * Set when the user is sent to the install-permission screen, so the next alAbrir installs
     * without asking again.
     */
    private const val CLAVE_ESPERANDO = "esperando_permiso"

    // Se mira CADA vez que se abre la app.
    private const val ESPERA_ENTRE_COMPROBACIONES = 0L

    // Se descarga como 'Juegos.apk': un nombre fijo, para poder barrer de un
    // golpe la descarga previa.
    private const val CARPETA = "actualizaciones"
    /**
     * Only this one file lives in the folder, so later runs find a pending download by this name
     * alone.
     */
    private const val NOMBRE_APK = "Juegos.apk"

    private const val TAG = "Actualizador"

    // Si ya hay una descarga pendiente de una version instalada o anterior,
    // se borra. Si es nueva y solo faltaba el permiso para instalar, se
    // instala; si no, se reofrece una vez por sesion.
    fun alAbrir(actividad: Activity) {
        if (!ACTUALIZACION_PROPIA) return
        val prefs = actividad.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        // Ya hay una descarga hecha? Si es de una version vieja (ya instalada
        // o anterior) => se BORRA.
        val previo = File(File(actividad.filesDir, CARPETA), NOMBRE_APK)
        // A pending file is compared with the code saved when it was downloaded. Once this build
        // is at least that code, the file is stale and both flags go with it.
        if (previo.exists()) {
            val pendiente = prefs.getInt(CLAVE_PENDIENTE, 0)
            if (!ACTUALIZACION_PROPIA || VERSION_REAL >= pendiente) {
                previo.delete()
                prefs.edit().remove(CLAVE_PENDIENTE).remove(CLAVE_ESPERANDO).apply()
                Log.i(TAG, "APK ya instalado o sobrante: borrado")
            } else {
                // Volviendo de los Ajustes tras dar el permiso? => instala ya.
                if (prefs.getBoolean(CLAVE_ESPERANDO, false) && puedeInstalar(actividad)) {
                    // The flag is cleared before installing, so one trip to Settings triggers at
                    // most one automatic install.
                    prefs.edit().putBoolean(CLAVE_ESPERANDO, false).apply()
                    instalar(actividad, previo)
                    return 
                }
                // Sino, que vuelva a salir el instalador por si se cerro solo
                // (una vez por sesion, para no dar la vara).
                if (!ofrecidoEnEstaSesion) {
                    ofrecidoEnEstaSesion = true
                    Log.i(TAG, "Hay una actualizacion descargada sin instalar: se reofrece")
                    // Posted to the UI thread because instalar may build a dialog or start an
                    // activity.
                    actividad.runOnUiThread { instalar(actividad, previo) }
                    return 
                }
            }
        }

        // With no pending file, or after the one offer this session, the code falls through to a
        // fresh server check.
        val ahora = System.currentTimeMillis()
        val ultima = prefs.getLong(CLAVE_ULTIMA, 0L)
        // With a zero wait, only the trabajando flag blocks a second check. It stops two threads
        // from running at once if alAbrir fires again before the first check ends.
        if (trabajando || ahora - ultima < ESPERA_ENTRE_COMPROBACIONES) return
        trabajando = true

        // The check runs off the main thread because Android forbids network access on the UI
        // thread. Daemon, so it never keeps the process alive.
        thread(isDaemon = true) {
            try {
                comprobarEnSegundoPlano(actividad, prefs)
            } catch (e: Exception) {
                // Sin red, el servidor caido... no pasa nada: se reintentara.
                Log.i(TAG, "No se pudo comprobar: ${e.message}")
            } finally {
                // Cleared on every exit path, including exceptions, so a failed check does not
                // block later ones.
                trabajando = false
            }
        }
    }

    @Volatile private var trabajando = false
    // Para no reofrecer la descarga pendiente mas de una vez por sesion.
    @Volatile private var ofrecidoEnEstaSesion = false

    private fun comprobarEnSegundoPlano(actividad: Activity, prefs: SharedPreferences) {
        val conexion = URL(URL_VERSION).openConnection() as HttpURLConnection
        conexion.connectTimeout = 10_000
        conexion.readTimeout = 10_000
        val json = conexion.inputStream.bufferedReader().use { it.readText() }
        conexion.disconnect()

        // The time is stored only after the server answered. A failed request leaves the old
        // timestamp.
        prefs.edit().putLong(CLAVE_ULTIMA, System.currentTimeMillis()).apply()

        val datos = JSONObject(json)
        // A missing or non-numeric "codigo" reads as 0, which is never newer than this build, so
        // the check ends here.
        val codigoNuevo = datos.optInt("codigo", 0)
        if (codigoNuevo <= VERSION_REAL) {
            Log.i(TAG, "Al dia (instalada $VERSION_REAL, servidor $codigoNuevo)")
            return
        }

        val nombre = datos.optString("nombre", "?")
        val direccion = datos.optString("url", "")
        val novedades = datos.optString("novedades", datos.optString("notas", ""))
        val obligatoria = datos.optBoolean("obligatoria", false)
        // A newer version without a download address is ignored silently.
        if (direccion.isEmpty()) return

        Log.i(TAG, "Hay version nueva: $nombre (codigo $codigoNuevo)")
        // The activity may have closed while the request was in flight. Showing a dialog on it
        // would throw.
        if (actividad.isFinishing || actividad.isDestroyed) return
        actividad.runOnUiThread {
            preguntar(actividad, codigoNuevo, nombre, direccion, novedades, obligatoria)
        }
    }

    private fun preguntar(actividad: Activity, codigoNuevo: Int, nombre: String,
                          direccion: String, novedades: String, obligatoria: Boolean) {
        val mensaje = buildString {
            append("Hay una versión nueva ($nombre).")
            if (novedades.isNotBlank()) append("\n\n").append(novedades)
        }
        val dialogo = AlertDialog.Builder(actividad)
            .setTitle("Actualizar")
            .setMessage(mensaje)
            .setPositiveButton("Actualizar") { _, _ ->
                descargar(actividad, codigoNuevo, direccion)
            }
        // A mandatory update has no "not now" button and cannot be dismissed with back or an
        // outside tap. Only the positive button closes it.
        if (obligatoria) dialogo.setCancelable(false)
        else dialogo.setNegativeButton("Ahora no", null)
        dialogo.show()
    }

    // Descarga la APK con una ventanita con barra de progreso y, al terminar,
    // lanza el instalador.
    private fun descargar(actividad: Activity, codigoNuevo: Int, direccion: String) {
        val barra = ProgressBar(actividad, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100; isIndeterminate = false
        }
        val texto = TextView(actividad).apply {
            text = "Descargando la actualización…"
            setPadding(0, 0, 0, 24)
        }
        val cuerpo = LinearLayout(actividad).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(56, 48, 56, 16)
            gravity = Gravity.CENTER_VERTICAL
            addView(texto); addView(barra)
        }
        val ventana = AlertDialog.Builder(actividad)
            .setView(cuerpo).setCancelable(false).show()

        // The dialog is shown first on the UI thread, and the download then runs on its own
        // thread.
        thread(isDaemon = true) {
            var destino: File? = null
            try {
                // Se borra lo anterior (un nombre fijo, una sola APK)...
                val carpeta = File(actividad.filesDir, CARPETA).apply { mkdirs() }
                // Clears any earlier or half-written APK, so at most one file is ever in the
                // folder.
                carpeta.listFiles()?.forEach { it.delete() }
                val fichero = File(carpeta, NOMBRE_APK)
                destino = fichero
                // ...y se baja la nueva al almacenamiento interno.
                // Fallo de red a mitad => se borra lo a medias en catch (nunca
                // queda el APK a medias "pendiente de instalar").
                val conexion = URL(direccion).openConnection() as HttpURLConnection
                conexion.connectTimeout = 15_000
                conexion.readTimeout = 60_000
                // This is -1 when the server sends no length, and the bar then stays at 0 for the
                // whole download.
                val total = conexion.contentLength
                conexion.inputStream.use { entrada ->
                    FileOutputStream(fichero).use { salida ->
                        val buffer = ByteArray(16_384)
                        var recibido = 0L
                        var leido: Int
                        while (entrada.read(buffer).also { leido = it } >= 0) {
                            salida.write(buffer, 0, leido)
                            recibido += leido
                            if (total > 0) {
                                // The math is done in Long because recibido * 100 would overflow
                                // an Int past about 21 MB. For example, 500,000 of 2,000,000 bytes
                                // gives 25.
                                val porcentaje = (recibido * 100 / total).toInt()
                                actividad.runOnUiThread { barra.progress = porcentaje }
                            }
                        }
                    }
                }
                conexion.disconnect()

                // Solo vale una APK de esta misma app: asi el instalador de
                // Android exige ademas la misma firma que la version instalada.
                val paquete = actividad.packageManager
                    .getPackageArchiveInfo(fichero.path, 0)?.packageName
                if (paquete != actividad.packageName) {
                    throw IllegalStateException("La APK descargada es de otro paquete: $paquete")
                }

                // Descarga buena: se apunta la version y se lanza el instalador.
                actividad.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putInt(CLAVE_PENDIENTE, codigoNuevo).apply()
                actividad.runOnUiThread {
                    cerrar(ventana)
                    instalar(actividad, fichero)
                }
            } catch (e: Exception) {
                Log.w(TAG, "Fallo la descarga: ${e.message}")
                // destino is set before the connection opens, so any failure after that removes
                // the partial file.
                destino?.delete()
                actividad.runOnUiThread {
                    cerrar(ventana)
                    Toast.makeText(actividad, "No se pudo actualizar.", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    // Cierra la ventana sin fallar si ya no se puede (la actividad pudo irse).
    private fun cerrar(dialogo: AlertDialog) {
        try {
            // dismiss can throw if the window's activity is already gone. Ignoring that is the
            // intended behavior here.
            dialogo.dismiss()
        } catch (e: Exception) {
        }
    }

    // ¿Puede esta app instalar APKs ya? (el permiso concreto que da Android 8+).
    private fun puedeInstalar(contexto: Context): Boolean =
        contexto.packageManager.canRequestPackageInstalls()

    // Lanza el instalador de Android sobre el APK ya descargado.
    // Si falta el permiso "instalar apps", primero lo lleva a su pantalla.
    private fun instalar(actividad: Activity, apk: File) {
        // Hay que dar permiso a "instalar apps" y volver despues.
        if (!puedeInstalar(actividad)) {
            AlertDialog.Builder(actividad)
                .setTitle("Permiso para instalar")
                .setMessage("Android necesita tu permiso para instalar la actualización. Te lleva a la pantalla del sistema; enciende el permiso y vuelve a la app.")
                .setPositiveButton("Ir") { _, _ ->
                    // Marca que hay instalacion pendiente: al volver, alAbrir la lanza sola.
                    actividad.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        .edit().putBoolean(CLAVE_ESPERANDO, true).apply()
                    val pantalla = Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${actividad.packageName}")
                    )
                    actividad.startActivity(pantalla)
                }
                .setNegativeButton("Ahora no", null)
                .show()
            return
        }

        try {
            // The authority must match a FileProvider declared in the manifest. If it does not
            // match, this throws and the toast below is shown.
            val uri = FileProvider.getUriForFile(
                actividad, "${actividad.packageName}.fileprovider", apk
            )
            val intento = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // Lets the installer read the private file through the content URI. Without this
                // grant, it cannot open the file.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // NEW_TASK lets the installer run in its own task separate from the game.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            actividad.startActivity(intento)
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo lanzar el instalador: ${e.message}")
            Toast.makeText(actividad, "No se pudo actualizar.", Toast.LENGTH_LONG).show()
        }
    }
}
