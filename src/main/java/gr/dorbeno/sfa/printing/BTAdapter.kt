/*
 * Wraps an Android BluetoothAdapter behind IBluetoothAdapter, copying its bonded-device set into a
 * fresh list on every read.
 */
package gr.dorbeno.sfa.printing

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice

class BTAdapter(private val adapter: BluetoothAdapter) : IBluetoothAdapter {

    override val pairedDevices: List<BluetoothDevice>
        get() {
            return adapter.bondedDevices.toList()
        }

    override val isEnabled: Boolean
        get() {
            return adapter.isEnabled
        }
}
