package com.dorvoto.juegos.enlace

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice

/*
 * Dos teléfonos en una JVM: el radio es Bluetooth de las sombras de Robolectric. El servidor que
 * abre quien invita se guarda aquí para conectarle al otro, y un relevo une los tubos de los dos
 * enchufes, que en las sombras no están unidos a nada.
 */

/** La sombra del adaptador, que además guarda cada servidor que se abre. */
@Implements(BluetoothAdapter::class)
class SombraAdaptador : ShadowBluetoothAdapter() {
    @Implementation
    override fun listenUsingRfcommWithServiceRecord(name: String?, uuid: UUID?): BluetoothServerSocket? =
        super.listenUsingRfcommWithServiceRecord(name, uuid).also { servidores.add(it) }

    companion object { val servidores = LinkedBlockingQueue<BluetoothServerSocket>() }
}

/** El aparato del otro: el que se une lo elige, el servidor lo recibe. */
val aparato: BluetoothDevice get() = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")

/** Bluetooth encendido, permisos dados y ningún enchufe ni servidor de antes. */
fun encenderBluetooth() {
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(*permisosBluetooth())
    ShadowBluetoothDevice.reset()
    SombraAdaptador.servidores.clear()
}

/** Los hilos que escuchan un enlace; los de otras pruebas pueden seguir abiertos. */
fun escuchas() = Thread.getAllStackTraces().keys.filter { it.name == "enlace-escuchar" }.toSet()

/** Espera a que se cumpla, diez segundos como mucho. */
fun esperar(que: () -> Boolean) {
    val limite = System.currentTimeMillis() + 10_000
    while (!que()) { check(System.currentTimeMillis() < limite) { "No pasó a tiempo" }; Thread.sleep(5) }
}

/**
 * Con el servidor de quien invita ya abierto: [unirse] hace que el otro entre, el servidor lo
 * acepta y, conectados los dos enchufes ([espera] a que lo estén), el relevo los une. Devuelve el
 * enchufe de quien invita.
 */
fun conectar(espera: (() -> Boolean) -> Unit = ::esperar, unirse: () -> Unit): BluetoothSocket {
    val servidor = SombraAdaptador.servidores.poll(5, TimeUnit.SECONDS)!!
    unirse()
    val anfitrion = shadowOf(servidor).deviceConnected(aparato)
    // Every device hands out the same socket until ShadowBluetoothDevice.reset().
    val invitado = aparato.createRfcommSocketToServiceRecord(UUID.randomUUID())
    espera { anfitrion.isConnected && invitado.isConnected }
    copiar(anfitrion, invitado)
    copiar(invitado, anfitrion)
    return anfitrion
}

/**
 * Lo que [de] escribe le llega a [a] mientras los dos sigan abiertos; cerrado uno, a [a] se le
 * acaba la lectura, como en un tubo de verdad. El hilo vive todo ese rato: los tubos de Java
 * fallan ("Write end dead") si muere el hilo que escribe.
 */
private fun copiar(de: BluetoothSocket, a: BluetoothSocket) = thread(isDaemon = true) {
    val sale = shadowOf(de).outputStreamSink
    val entra = shadowOf(a).inputStreamFeeder
    val trozo = ByteArray(4096)
    fun pasar() = runCatching {
        val n = sale.read(trozo, 0, minOf(trozo.size, sale.available()))
        entra.write(trozo, 0, n); entra.flush()
    }
    while (de.isConnected && a.isConnected) if (sale.available() > 0) pasar() else Thread.sleep(2)
    while (sale.available() > 0) pasar()
    runCatching { entra.close() }
}
