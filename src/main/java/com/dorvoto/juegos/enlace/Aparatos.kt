/*
 * Bluetooth readiness checks: whether an adapter exists, whether it is on, which runtime
 * permissions apply on this Android version, and whether any is still denied.
 */
package com.dorvoto.juegos.enlace

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

fun hayBluetooth() = BluetoothAdapter.getDefaultAdapter() != null

/**
 * A missing adapter gives null, which is not true, so a phone without Bluetooth counts as not
 * ready.
 */
fun bluetoothListo() = BluetoothAdapter.getDefaultAdapter()?.isEnabled == true

fun permisosBluetooth(): Array<String> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) arrayOf(
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.BLUETOOTH_ADVERTISE,
    ) else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION) // en viejitos buscar aparatos exige la ubicación

/**
 * One denied permission is enough to return true.
 */
fun faltanPermisos(contexto: Context): Boolean =
    permisosBluetooth().any {
        ContextCompat.checkSelfPermission(contexto, it) != PackageManager.PERMISSION_GRANTED
    }
