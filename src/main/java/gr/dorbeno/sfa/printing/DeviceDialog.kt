/*
 * Hosts a modal dialog that lets the user pick one paired Bluetooth device and reports the choice
 * to listeners. newInstance, or onCreate when the fragment was built without it, creates a
 * DeviceAdapter over the bonded devices, and its selection callbacks enable or disable the Select
 * button. The buttons are wired only once the dialog is shown, replacing their default click
 * handling so that clicks no longer close the dialog on their own. Select and Cancel go through
 * finished, which notifies the passed listener and the host activity before dismissing; Refresh
 * reloads the bonded devices and toggles discovery.
 */
package gr.dorbeno.sfa.printing

import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.utils.log.LogCat

class DeviceDialog : DialogFragment() {

    private var mTitle: String? = null
    private lateinit var mAdapter: BluetoothAdapter
    private lateinit var mDeviceAdapter: DeviceAdapter
    private var mListener: DeviceSelectedListener? = null
    private lateinit var mDialog: View
    private lateinit var mSelectButton: Button

    companion object {

        /**
         * Used as the fragment manager tag, and show returns it so the caller can find the
         * fragment again.
         */
        const val TAG = "DeviceDialog"

        /**
         * Use this factory method to create a new instance of this fragment using the provided parameters.
         *
         * @param title       Title of the dialog.
         * @param deviceAddress Optional. The address of the preselected device.
         * @param listener    Device selection listener
         * @return A new instance of DeviceDialog.
         */
        @JvmStatic
        @JvmOverloads
        fun newInstance(title: String? = null, deviceAddress: String? = null, listener: DeviceSelectedListener? = null): DeviceDialog {
            // Throws when the device has no Bluetooth adapter, so callers must handle this before
            // showing the dialog.
            val defaultAdapter = BluetoothAdapter.getDefaultAdapter()
                ?: throw Exception("No bluetooth found on this device")
            val dialog = DeviceDialog()
            // Title and listener are held only in fields; retainInstance in onCreate keeps this
            // same instance across configuration changes so that they survive.
            dialog.mListener = listener
            dialog.mTitle = title
            dialog.mAdapter = defaultAdapter
            val devices = defaultAdapter.bondedDevices
            dialog.mDeviceAdapter = DeviceAdapter(devices) { dialog.selectionChanged(it) }
            if (deviceAddress != null) {
                // The preselection is applied before the list is bound, so no notify call is
                // needed.
                dialog.mDeviceAdapter.selectDeviceWithAddress(deviceAddress)
            }
            return dialog
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
        // This is true only when the fragment was created without newInstance; the adapter is then
        // built with no preselection.
        if (!::mDeviceAdapter.isInitialized) {
            mAdapter = BluetoothAdapter.getDefaultAdapter()
                ?: throw Exception("No bluetooth found on this device")
            mDeviceAdapter = DeviceAdapter(mAdapter.bondedDevices) { selectionChanged(it) }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        try {
            // Inflated with no parent, because the AlertDialog takes ownership of the view.
            mDialog = LayoutInflater.from(context).inflate(R.layout.dialog_devices, null, false)
            val list = mDialog.findViewById<RecyclerView>(R.id.devices)
            list.adapter = mDeviceAdapter

            val builder = AlertDialog.Builder(context ?: throw NullPointerException())
                .setView(mDialog)
                .setPositiveButton(R.string.select, null)
                .setNegativeButton(R.string.cancel, null)
                .setNeutralButton(R.string.refresh, null)
                .setCancelable(false)
            // The title is optional; without one, the dialog has no title bar text.
            mTitle?.let { builder.setTitle(it) }
            val alert = builder.create()
            // The buttons exist only after the dialog is shown, so their listeners are attached
            // from the show listener.
            alert.setOnShowListener { initializeDialog(alert) }
            // Together with setCancelable(false), this means the dialog closes only through Select
            // or Cancel.
            alert.setCanceledOnTouchOutside(false)
            return alert
        } finally {
            LogCat.log { "created dialog" }
        }
    }

    private fun initializeDialog(alert: AlertDialog) {
        mSelectButton = alert.getButton(AlertDialog.BUTTON_POSITIVE)
        mSelectButton.setOnClickListener { finished(true) }
        val cancel = alert.getButton(AlertDialog.BUTTON_NEGATIVE)
        cancel.setOnClickListener { finished(false) }
        val refresh = alert.getButton(AlertDialog.BUTTON_NEUTRAL)
        refresh.setOnClickListener { refresh() }
        // The initial button state reflects any preselected device.
        mSelectButton.isEnabled = mDeviceAdapter.selected != null
    }

    internal fun selectionChanged(device: BluetoothDevice?) {
        mSelectButton.isEnabled = (device != null)
    }

    private fun refresh() {
        // The bonded list is reloaded on every press; the same button then either stops a running
        // discovery or, if none is running, turns Bluetooth on when needed and starts one.
        val devices = mAdapter.bondedDevices
        mDeviceAdapter.setDevices(devices)
        if(mAdapter.isDiscovering) {
            mAdapter.cancelDiscovery()
        } else {
            if (!mAdapter.isEnabled) {
                // When enable returns false, a toast explains the failure and discovery is not
                // started.
                val enabled = mAdapter.enable()
                if (!enabled) {
                    showToast(getString(R.string.error_opening_bluetooth))
                    return
                }
            }
            mAdapter.startDiscovery()
        }
    }

    private fun finished(save: Boolean) {
        // Select and Cancel are ignored while discovery runs, so the user must press Refresh again
        // first to stop it.
        if(mAdapter.isDiscovering) {
            return
        }
        var selected: BluetoothDevice? = null
        if (save) {
            // Pressing Select with no device selected does nothing and leaves the dialog open.
            val item = mDeviceAdapter.selected ?: return
            selected = item
        }
        // Both the passed listener and the host activity, if it implements the interface, are
        // notified; Cancel reports null.
        mListener?.onDeviceSelected(selected)
        (activity as? DeviceSelectedListener)?.onDeviceSelected(selected)
        dismiss()
    }

    private fun showToast(text: String) {
        // Needs an attached activity and throws without one.
        Toast.makeText(activity ?: throw NullPointerException(), text, Toast.LENGTH_LONG).show()
    }

    fun show(parent: AppCompatActivity): String {
        show(parent.supportFragmentManager, TAG)
        return TAG
    }

    /**
     * Receives the chosen device, or null when the user cancelled.
     */
    interface DeviceSelectedListener {
        fun onDeviceSelected(device: BluetoothDevice?)
    }
}
