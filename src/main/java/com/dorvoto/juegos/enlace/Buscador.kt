package com.dorvoto.juegos.enlace

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

/** Lista los celulares emparejados y busca los cercanos. */
class Buscador(private val contexto: Context) {

    private val adaptador = BluetoothAdapter.getDefaultAdapter()
    private var receptor: BroadcastReceiver? = null

    /** Los celulares que ya tenés emparejados. */
    @SuppressLint("MissingPermission")
    fun emparejados(): List<Aparato> = runCatching {
        // Devices without a name fall back to their address, so the list is never left with a null
        // name.
        adaptador?.bondedDevices.orEmpty()
            .map { Aparato(it.name ?: it.address, it.address, true) }
            .sortedBy { it.nombre }
    }.getOrDefault(emptyList())

    /** Busca celulares cercanos un rato; va sumando los que encuentra y avisa al terminar. */
    @SuppressLint("MissingPermission")
    fun buscar(alEncontrar: (Aparato) -> Unit, alTerminar: () -> Unit) {
        val ad = adaptador ?: return
        parar()
        // The receiver is kept in a field so parar() can unregister it later.
        receptor = object : BroadcastReceiver() {
            // The search cancelled just before may still report its end: only this one's counts.
            private var empezo = false
            override fun onReceive(c: Context?, intent: Intent?) {
                when (intent?.action) {
                    BluetoothAdapter.ACTION_DISCOVERY_STARTED -> empezo = true
                    BluetoothDevice.ACTION_FOUND -> {
                        @Suppress("DEPRECATION")
                        val dev: BluetoothDevice? =
                            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                        // Reading the name can throw without permission; that case counts as no
                        // name.
                        val nombre = runCatching { dev?.name }.getOrNull()
                        // Nearby devices with a blank name are skipped, unlike paired ones.
                        if (dev != null && !nombre.isNullOrBlank())
                            alEncontrar(Aparato(nombre, dev.address, false))
                    }
                    BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> if (empezo) alTerminar()
                }
            }
        }
        val filtro = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        }
        // Registered before starting the search so no early result is lost.
        contexto.registerReceiver(receptor, filtro)
        // si ya estaba buscando, arranca de cero
        runCatching { if (ad.isDiscovering) ad.cancelDiscovery() }
        // If the search cannot start, alTerminar is called at once so the caller is not left
        // waiting.
        if (!runCatching { ad.startDiscovery() }.getOrDefault(false)) alTerminar()
    }

    fun parar() {
        // Unregistering twice throws, so the error is ignored; this lets parar() be called
        // repeatedly.
        receptor?.let { runCatching { contexto.unregisterReceiver(it) } }
        receptor = null
        runCatching { adaptador?.cancelDiscovery() }
    }

    /** El aparato con esa dirección, o null si no se puede obtener. */
    @SuppressLint("MissingPermission")
    fun aparatoDe(direccion: String) = runCatching { adaptador?.getRemoteDevice(direccion) }.getOrNull()
}
