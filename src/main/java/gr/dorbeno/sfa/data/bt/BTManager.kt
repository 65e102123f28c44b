package gr.dorbeno.sfa.data.bt

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import java.io.IOException
import java.util.UUID

/**
 * BlueTooth manager
 */
class BTManager(val app: Application) {
    /**
     * Lazy so the adapter is looked up on first use; null means no Bluetooth hardware.
     */
    private val adapter: BluetoothAdapter? by lazy { BluetoothAdapter.getDefaultAdapter() }

    /**
     * Is there a BlueTooth adapter in this device?
     * @return true if there is BlueTooth support otherwise false
     */
    val hasBlueToothAdapter: Boolean
        get() = adapter != null


    /**
     * Try to enable the BlueTooth
     * @return false if there is no BlueTooth support or it could not be enabled
     */
    fun enableBluetooth(): Boolean =
        adapter?.let {
            // Already enabled counts as success without calling enable() again.
            if (!it.isEnabled) it.enable() else true
        } ?: false

    /**
     * Find a device by MAC address
     * @param address MAC address string (format <XX:XX:XX:XX:XX:XX> case insensitive)
     * @return the BT device, or null if no bonded device matches
     */
    fun findDevice(address: String): BluetoothDevice? {
        adapter?.bondedDevices?.forEach {
            // Comparison ignores case, so "aa:bb:..." matches "AA:BB:...". Only bonded devices are
            // searched; unpaired ones never match.
            if (it.address.equals(address, true)) return it
        }
        return null
    }

    /**
     * Opens a BlueTooth connection
     * @param device The device
     * @param secure boolean if the connection should be secure or not
     */
    @Throws(IOException::class)
    fun openBluetoothConnection(device: BluetoothDevice, secure: Boolean): BluetoothSocket {
        //Standard UUID for serial BlueTooth connection
        val id = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")
        // Secure selects an authenticated, encrypted RFCOMM link; insecure skips authentication,
        // for devices that cannot pair that way.
        val socket: BluetoothSocket = if (secure)
            device.createRfcommSocketToServiceRecord(id)
        else
            device.createInsecureRfcommSocketToServiceRecord(id)
        // Blocks until the remote device accepts or the attempt fails; an IOException propagates
        // to the caller and the socket is not returned, so it is never left for the caller to
        // close.
        socket.connect()
        return socket
    }
}
