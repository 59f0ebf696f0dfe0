package com.dorvoto.juegos

import android.content.ComponentName
import androidx.activity.ComponentActivity
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** La actividad vacía de createComposeRule() no está en el manifiesto de la app: se registra antes. */
class ActividadVacia : ExternalResource() {
    override fun before() {
        val app = RuntimeEnvironment.getApplication()
        // IfNotPresent lets this run before every test without registering the activity twice.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }
}
