package gr.dorbeno.sfa.ui.views.combopicker

import android.app.Dialog
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import kotlin.jvm.JvmStatic

/**
 * Shows a list of combo items and reports the one the user picks.
 */
class ComboPickerFragment : DialogFragment() {
    private var listener: ValuePickedListener? = null

    fun interface ValuePickedListener {
        fun onValuePicked(value: ComboItem)
    }

    /**
     * Set listener for the picked item
     * @return instance of current fragment
     */
    fun setOnValuePickedListener(listener: ValuePickedListener?): ComboPickerFragment {
        this.listener = listener
        return this
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val items: List<ComboItem> = args.getParcelableArrayList<ComboItem>(PARAM_ITEMS) ?: arrayListOf()
        val builder = AlertDialog.Builder(requireContext())
            .setItems(items.map { it.name ?: "" }.toTypedArray()) { _, which ->
                listener?.onValuePicked(items[which])
            }
        args.getString(PARAM_TITLE)?.let { builder.setTitle(it) }
        return builder.create()
    }

    /**
     * Show picker dialog
     * @param fm FragmentManager to show the dialog with
     */
    fun show(fm: FragmentManager) {
        super.show(fm, "comboPicker")
    }

    companion object {
        private const val PARAM_TITLE = "PARAM_TITLE"
        private const val PARAM_ITEMS = "PARAM_ITEMS"

        @JvmStatic
        fun getInstance(title: String?, items: List<ComboItem>): ComboPickerFragment =
            ComboPickerFragment().apply {
                arguments = Bundle().apply {
                    putString(PARAM_TITLE, title)
                    putParcelableArrayList(PARAM_ITEMS, ArrayList(items))
                }
            }

        /** Items from parallel lists of ids and the names shown for them. */
        @JvmStatic
        fun getInstance(title: String?, ids: List<String>, names: List<String>): ComboPickerFragment =
            getInstance(title, ids.mapIndexed { i, id -> DefaultComboItem(id, names.getOrNull(i) ?: id) })
    }
}
