/*
 * Shows a list of Bluetooth devices in a RecyclerView and tracks at most one selected row by its
 * position. Rows are bound through DeviceViewHolder, whose click handler calls itemSelected, which
 * toggles the selection, rebinds the old and new rows and reports the new device, or null, to the
 * optional listener. setDevices replaces the list while trying to keep the selected device at its
 * new index. The selection state lives only in mSelectedPosition, where -1 means nothing is
 * selected.
 */
package gr.dorbeno.sfa.printing

import android.bluetooth.BluetoothDevice
import android.content.res.ColorStateList
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import gr.dorbeno.sfa.R

class DeviceAdapter(devices: Set<BluetoothDevice>, private val selectionChangedListener: ((BluetoothDevice?) -> Unit)? = null)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val mDevices: MutableList<BluetoothDevice>
    /**
     * -1 means no selection; any other value is an index into mDevices, which selected checks
     * against the current size.
     */
    private var mSelectedPosition: Int = -1

    init {
        // Copies the set into a list so that positions stay stable between binds; row order is the
        // set's iteration order.
        mDevices = ArrayList<BluetoothDevice>(devices)
    }

    val selected: BluetoothDevice?
        get() {
            val len = mDevices.size
            // Guards against a stale index: position 3 after the list has shrunk to 2 devices
            // yields null instead of an out-of-range error.
            return if (mSelectedPosition < 0 || len <= mSelectedPosition)
                null
            else
                getItem(mSelectedPosition)
        }

    private fun getItem(position: Int): BluetoothDevice {
        return mDevices[position]
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_device, parent, false)
        return DeviceViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mDevices.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is DeviceViewHolder) {
            val device = getItem(position)
            // The highlight is decided only here, so every change of mSelectedPosition needs a
            // notify call for the rows it affects.
            holder.update(position, device, position == mSelectedPosition)
        } else if (holder is LabelViewHolder) {
            if (position == 0) {
                holder.update(holder.itemView.context.getString(R.string.paired_devices))
            } else {
                holder.update(holder.itemView.context.getString(R.string.found_devices))
            }
        }
    }

    fun setDevices(paired: Set<BluetoothDevice>) {
        // Read before clearing, because selected resolves its index against mDevices.
        val sel = selected
        mDevices.clear()
        mDevices.addAll(paired)
        if(sel != null) {
            // A device still present keeps its selection at its new index; otherwise the selection
            // is dropped and the listener is told, so the dialog disables its Select button.
            if(mDevices.contains(sel)) {
                mSelectedPosition = mDevices.indexOf(sel)
            } else {
                mSelectedPosition = -1
                selectionChangedListener?.invoke(null)
            }
        }
        // A full rebind is needed because any position may have moved.
        notifyDataSetChanged()
    }

    fun selectDeviceWithAddress(address: String) {
        // Matching ignores case; when no address matches, indexOfFirst returns -1, which clears
        // the selection.
        val addr = address.lowercase()
        val index = mDevices.indexOfFirst { it.address.lowercase() == addr }
        mSelectedPosition = index
    }

    internal fun itemSelected(position: Int) {
        val prev = mSelectedPosition
        // Tapping the selected row again deselects it: prev 2 and position 2 give -1, while prev 2
        // and position 5 give 5.
        mSelectedPosition = if (prev == position) -1 else position
        // Rebinding the old row removes its highlight; this is skipped when nothing was selected.
        if (prev >= 0) {
            notifyItemChanged(prev)
        }
        notifyItemChanged(position)
        selectionChangedListener?.invoke(if (mSelectedPosition < 0) null else getItem(position))
    }

    inner class DeviceViewHolder(private val bg: View) : RecyclerView.ViewHolder(bg) {

        private val name: TextView = bg.findViewById(R.id.name)
        private val address: TextView = bg.findViewById(R.id.address)
        /**
         * Set on every bind so that the click listener, created once in init, reports the row this
         * recycled holder currently shows.
         */
        var mPosition = -1

        init {
            bg.setOnClickListener { itemSelected(mPosition) }
        }

        fun update(position: Int, device: BluetoothDevice, selected: Boolean) {
            mPosition = position
            name.setText(device.name)
            address.setText(device.address)
            val typedValue = TypedValue()
            // A selected row gets the theme's accent colour as its background tint and other rows
            // the floating background colour; typedValue.data holds the resolved colour.
            if (selected) {
                bg.context.theme.resolveAttribute(R.attr.colorAccent, typedValue, true)
            } else {
                bg.context.theme.resolveAttribute(R.attr.colorBackgroundFloating, typedValue, true)
            }
            ViewCompat.setBackgroundTintList(bg, ColorStateList.valueOf(typedValue.data))
        }

    }

    class LabelViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val label: TextView = view as TextView

        fun update(caption: String) {
            label.setText(caption)
        }
    }
}
