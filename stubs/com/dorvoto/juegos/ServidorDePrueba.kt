// STAND-IN, tests only: the update server Actualizador asks (https://updates.example) cannot be
// had, so this answers for that host inside the JVM, through a URLStreamHandlerFactory. The app
// keeps its URL and no network is used: any other https host fails as if unknown.
package com.dorvoto.juegos

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.net.UnknownHostException
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

object ServidorDePrueba {
    const val URL_APK = "https://updates.example/app/Juegos.apk"

    // Lo que sirve app/version.json; null => 404 (como sin servidor).
    @Volatile var version: String? = null
    // Si es true, app/Juegos.apk es de otro paquete (com.dorvoto.ajenos).
    @Volatile var otroPaquete = false

    // La APK de recursos que hace la compilacion (recursos.sh): paquete com.dorvoto.juegos.
    private val apk = File("target/juegos.ap_")

    // La fabrica solo se puede poner una vez por JVM.
    init {
        try {
            URL.setURLStreamHandlerFactory { protocolo -> if (protocolo == "https") Manejador else null }
        } catch (e: Error) {
        }
    }

    // Pone el servidor: version.json dice "codigo" y la url de la APK.
    fun sirve(codigo: Int, obligatoria: Boolean = false, ajena: Boolean = false) {
        version = """{"codigo": $codigo, "nombre": "1.$codigo", "url": "$URL_APK",
            "novedades": "Cambios", "obligatoria": $obligatoria}"""
        otroPaquete = ajena
    }

    private object Manejador : URLStreamHandler() {
        override fun openConnection(u: URL): URLConnection =
            if (u.host == "updates.example") Conexion(u) else throw UnknownHostException(u.host)
    }

    private class Conexion(u: URL) : HttpURLConnection(u) {
        private val cuerpo: ByteArray? = when (u.path) {
            "/app/version.json" -> version?.toByteArray()
            "/app/Juegos.apk" -> if (otroPaquete) deOtroPaquete() else apk.readBytes()
            else -> null
        }

        override fun connect() { connected = true }
        override fun disconnect() {}
        override fun usingProxy() = false
        /**
         * The response code comes from the path alone and no request is sent. Unlike the JDK
         * connection, disconnect here does nothing.
         */
        override fun getResponseCode() = if (cuerpo == null) 404 else 200
        override fun getContentLength() = cuerpo?.size ?: -1
        override fun getInputStream(): InputStream =
            ByteArrayInputStream(cuerpo ?: throw FileNotFoundException(url.toString()))
    }

    // La misma APK con otro nombre de paquete (del mismo largo) en su manifiesto (UTF-16LE).
    private fun deOtroPaquete(): ByteArray {
        val salida = ByteArrayOutputStream()
        ZipOutputStream(salida).use { zip ->
            ZipInputStream(apk.inputStream()).use { entrada ->
                generateSequence { entrada.nextEntry }.forEach { e ->
                    var datos = entrada.readBytes()
                    if (e.name == "AndroidManifest.xml") {
                        val de = "com.dorvoto.juegos".toByteArray(Charsets.UTF_16LE).toString(Charsets.ISO_8859_1)
                        val a = "com.dorvoto.ajenos".toByteArray(Charsets.UTF_16LE).toString(Charsets.ISO_8859_1)
                        datos = String(datos, Charsets.ISO_8859_1).replace(de, a).toByteArray(Charsets.ISO_8859_1)
                    }
                    zip.putNextEntry(java.util.zip.ZipEntry(e.name))
                    zip.write(datos)
                }
            }
        }
        return salida.toByteArray()
    }
}
