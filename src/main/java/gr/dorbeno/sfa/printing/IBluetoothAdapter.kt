/*
 * Abstracts two Bluetooth queries, paired devices and enabled state, implemented by BTAdapter.
 */
package gr.dorbeno.sfa.printing

import android.bluetooth.BluetoothDevice

interface IBluetoothAdapter{

    val pairedDevices: List<BluetoothDevice>

    val isEnabled: Boolean
}
