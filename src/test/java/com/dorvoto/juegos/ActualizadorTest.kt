/*
 * Drives MainActivity under Robolectric against ServidorDePrueba, which each test tells which
 * version code to offer. The tests check the update dialogs, the downloaded APK under filesDir,
 * the keys kept in the "actualizador" preferences and the intents the activity starts. Every test
 * opens the activity, then polls the main looper until a dialog, a preference or a started intent
 * appears, and then presses positive buttons and asserts. The before hook empties FileProvider's
 * path cache and the after hook clears the served version, so neither carries from one test into
 * the next.
 */
package com.dorvoto.juegos

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import androidx.core.content.FileProvider
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

// El aviso de version nueva a traves de MainActivity, con ServidorDePrueba (stubs/) por servidor.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ActualizadorTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The tests read the activity's progress from this preferences file, through keys such as
     * "ultima_comprobacion", "codigo_descargado" and "esperando_permiso".
     */
    private val prefs = app.getSharedPreferences("actualizador", Context.MODE_PRIVATE)
    /**
     * The expected content URI in the install test maps to this file through its "actualizaciones"
     * folder.
     */
    private val apk = File(app.filesDir, "actualizaciones/Juegos.apk")

    // FileProvider guarda la carpeta del primer test; Robolectric da a cada test otra.
    @Before
    fun olvidarRutas() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    /**
     * Clears the version ServidorDePrueba was told to serve, so one test's offer does not leak
     * into the next.
     */
    @After
    fun apagar() { ServidorDePrueba.version = null }

    /**
     * Polls up to 500 times. Each round drains the main looper before checking and sleeps 10 ms
     * after a miss, so work that posts back to the main thread has roughly five seconds. After
     * that it fails with an AssertionError.
     */
    private fun esperar(cond: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(10)
        }
        throw AssertionError("no llego")
    }

    /**
     * The wait only passes when the newest AlertDialog is showing and has this title. An older or
     * differently titled dialog does not count.
     */
    private fun dialogo(titulo: String): AlertDialog {
        esperar { ShadowAlertDialog.getLatestAlertDialog()?.let { it.isShowing && shadowOf(it).title == titulo } == true }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /**
     * setup() takes the activity through create, start and resume, the state in which the tests
     * expect a version check.
     */
    private fun abrir(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * Draining the looper after the click lets the click's handlers run before the caller asserts
     * anything.
     */
    private fun pulsar(titulo: String) {
        dialogo(titulo).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    // La siguiente actividad lanzada, una vez que llega.
    private fun lanzada(): Intent {
        // Peeking leaves the intent queued, so the following line still gets it.
        esperar { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun unaVersionIgualOViejaNoMuestraNada() {
        val pantalla = abrir()
        // Both an equal code and an older one go through the same round, and neither may leave a
        // dialog.
        for (codigo in listOf(5, 4)) {
            // Removing the stamp forces a new check on resume. The stamp reappearing below is the
            // sign that the check finished.
            prefs.edit().remove("ultima_comprobacion").commit()
            ServidorDePrueba.sirve(codigo)
            pantalla.pause().resume()
            esperar { prefs.contains("ultima_comprobacion") }
            // A short sleep and an idle after the stamp give a late dialog the chance to show
            // before the assertion that there is none.
            Thread.sleep(200)
            shadowOf(Looper.getMainLooper()).idle()
            assertNull(ShadowAlertDialog.getLatestAlertDialog())
        }
    }

    @Test
    fun unaNuevaSeBajaSeApuntaYSeInstala() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // With obligatoria set, the dialog is expected without a visible negative button, so the
        // update can't be declined.
        ServidorDePrueba.sirve(6, obligatoria = true)
        abrir()
        val aviso = dialogo("Actualizar")
        assertEquals(View.GONE, aviso.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
        pulsar("Actualizar")

        val intento = lanzada()
        // The downloaded code, 6, must already be stored when the installer intent is seen.
        assertEquals(6, prefs.getInt("codigo_descargado", 0))
        assertEquals(Intent.ACTION_VIEW, intento.action)
        assertEquals("content://com.dorvoto.juegos.fileprovider/actualizaciones/Juegos.apk", intento.dataString)
        assertEquals("application/vnd.android.package-archive", intento.type)
        assertTrue(apk.length() > 0)
    }

    @Test
    fun sinPermisoSePideYAlVolverSeInstalaSinPreguntar() {
        // Without install permission, pressing Actualizar leads to a second dialog and then to the
        // system settings screen for unknown sources.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        ServidorDePrueba.sirve(6)
        val pantalla = abrir()
        pulsar("Actualizar")
        pulsar("Permiso para instalar")
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, lanzada().action)

        // Once permission is granted, a resume alone must open the installer. getBoolean's default
        // of true means the key must be present and false for the last assertion to pass.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        pantalla.pause().resume()
        assertEquals(Intent.ACTION_VIEW, lanzada().action)
        assertTrue(apk.exists())
        assertFalse(prefs.getBoolean("esperando_permiso", true))
    }

    @Test
    fun laDeOtroPaqueteSeBorraYSeAvisa() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // An APK of another package must be deleted, reported with the failure toast, and leave no
        // started activity.
        ServidorDePrueba.sirve(6, ajena = true)
        abrir()
        pulsar("Actualizar")
        esperar { ShadowToast.getTextOfLatestToast() == "No se pudo actualizar." }
        assertFalse(apk.exists())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun unaPendienteMasViejaQueEstaSeBorra() {
        // Seeds a pending download recorded as code 4. Opening the activity must remove both the
        // file and the key without starting an installer.
        apk.parentFile!!.mkdirs()
        apk.writeText("vieja")
        prefs.edit().putInt("codigo_descargado", 4).commit()
        abrir()
        assertFalse(apk.exists())
        assertFalse(prefs.contains("codigo_descargado"))
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
