package gr.dorbeno.sfa.ui.dialog

import android.app.Dialog
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import gr.dorbeno.sfa.modules.translations.Localization

/**
 * A list of parcelable items (shown by their toString) with a search box, single or multiple
 * selection.
 *
 * A host (parent fragment or activity) implementing [GenericListListener] hears every item click
 * and every search text change, and may answer a search with [setItems]. A dialog created with an
 * id also reports its buttons to the host activity's [DialogFinishedListener]; the payload then
 * carries the selection ([getSelection], [getSelections]) and the caller's payload ([getPayload]).
 */
class GenericListDialog : DialogFragment() {

    interface GenericListListener<T> {
        fun itemClicked(item: T, payload: Bundle?)

        fun searchChanged(text: String, payload: Bundle?)
    }

    private var adapter: ArrayAdapter<Parcelable>? = null
    private var listView: ListView? = null
    private var searchText: String = ""
    private val selected = mutableListOf<Parcelable>()

    private val dialogId: Int?
        get() = if (requireArguments().containsKey(ID)) requireArguments().getInt(ID) else null

    private val multiSelection: Boolean
        get() = requireArguments().getBoolean(MULTI_SELECTION, false)

    private val payload: Bundle?
        get() = requireArguments().getBundle(PAYLOAD)

    private val items: List<Parcelable>
        get() = requireArguments().getParcelableArrayList<Parcelable>(ITEMS) ?: emptyList()

    /**
     * Replaces the listed items, keeping the search text and the selections that are still listed.
     */
    fun setItems(items: List<Parcelable>) {
        requireArguments().putParcelableArrayList(ITEMS, ArrayList(items))
        selected.retainAll(items)
        showItems()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        selected.clear()
        (savedInstanceState?.getParcelableArrayList<Parcelable>(SELECTED)
            ?: requireArguments().getParcelableArrayList<Parcelable>(SELECTED))?.let { selected.addAll(it) }

        val search = EditText(context).apply {
            hint = Localization.translate("Αναζήτηση")
            setSingleLine()
        }
        val list = ListView(context).apply {
            choiceMode = if (multiSelection) ListView.CHOICE_MODE_MULTIPLE else ListView.CHOICE_MODE_SINGLE
        }
        listView = list
        adapter = ArrayAdapter<Parcelable>(
            context,
            if (multiSelection) android.R.layout.simple_list_item_multiple_choice else android.R.layout.simple_list_item_single_choice,
            mutableListOf()
        )
        list.adapter = adapter
        showItems()

        list.setOnItemClickListener { _, _, position, _ ->
            val item = adapter?.getItem(position) ?: return@setOnItemClickListener
            if (multiSelection) {
                if (list.isItemChecked(position)) selected.add(item) else selected.remove(item)
            } else {
                selected.clear()
                selected.add(item)
            }
            listener()?.itemClicked(item, payload)
            // Without an id nobody waits for a button, so a single pick closes the list at once.
            if (!multiSelection && dialogId == null) dismiss()
        }

        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                searchText = s?.toString() ?: ""
                showItems()
                listener()?.searchChanged(searchText, payload)
            }
        })

        val padding = (16 * context.resources.displayMetrics.density).toInt()
        val view = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding / 2, padding, 0)
            addView(search, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }

        val builder = AlertDialog.Builder(requireActivity()).setView(view)
        requireArguments().getString(TITLE)?.takeIf { it.isNotBlank() }?.let { builder.setTitle(it) }
        if (dialogId != null) {
            builder.setPositiveButton("OK", null)
            builder.setNegativeButton(Localization.translate("Ακύρωση"), null)
        } else if (multiSelection) {
            builder.setPositiveButton("OK", null)
        }

        val dialog = builder.create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener { act(AlertDialog.BUTTON_POSITIVE) }
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setOnClickListener { act(AlertDialog.BUTTON_NEGATIVE) }
        }
        return dialog
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelableArrayList(SELECTED, ArrayList(selected))
    }

    override fun onDestroyView() {
        listView = null
        adapter = null
        super.onDestroyView()
    }

    /**
     * Lists the items whose text contains the search text (ignoring case) and checks the selected
     * ones.
     */
    private fun showItems() {
        val adapter = adapter ?: return
        val list = listView ?: return
        val shown = items.filter { searchText.isBlank() || it.toString().contains(searchText, true) }
        adapter.setNotifyOnChange(false)
        adapter.clear()
        adapter.addAll(shown)
        adapter.notifyDataSetChanged()
        list.clearChoices()
        shown.forEachIndexed { index, item -> if (item in selected) list.setItemChecked(index, true) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun listener(): GenericListListener<Parcelable>? =
        (parentFragment as? GenericListListener<Parcelable>) ?: (activity as? GenericListListener<Parcelable>)

    /**
     * Reports a button to the activity's DialogFinishedListener; the list closes when it answers
     * true, or when there is no such listener or no id.
     */
    private fun act(button: Int) {
        val id = dialogId
        if (id == null) {
            dismiss()
            return
        }
        val result = Bundle().apply {
            putParcelableArrayList(SELECTED, ArrayList(selected))
            payload?.let { putBundle(PAYLOAD, it) }
        }
        val listener = activity as? DialogFinishedListener
        if (listener?.onDialogFinished(dialog, id, button, result) != false) {
            dismiss()
        }
    }

    companion object {
        private const val ID = "GenericListDialog.ID"
        private const val ITEMS = "GenericListDialog.ITEMS"
        private const val MULTI_SELECTION = "GenericListDialog.MULTI_SELECTION"
        private const val TITLE = "GenericListDialog.TITLE"
        private const val SELECTED = "GenericListDialog.SELECTED"
        private const val PAYLOAD = "GenericListDialog.PAYLOAD"

        /**
         * A list that reports to its host's [GenericListListener]; [selection] items start checked.
         */
        @JvmStatic
        @JvmOverloads
        fun <T : Parcelable> newInstance(
            items: List<T>,
            multiSelection: Boolean = false,
            title: String? = null,
            selection: List<T>? = null,
            payload: Bundle? = null
        ): GenericListDialog = GenericListDialog().apply {
            arguments = Bundle().apply {
                putParcelableArrayList(ITEMS, ArrayList<Parcelable>(items))
                putBoolean(MULTI_SELECTION, multiSelection)
                putString(TITLE, title)
                selection?.let { putParcelableArrayList(SELECTED, ArrayList<Parcelable>(it)) }
                payload?.let { putBundle(PAYLOAD, it) }
            }
        }

        /**
         * A list whose OK and cancel buttons reach the host activity's [DialogFinishedListener]
         * under [id].
         */
        @JvmStatic
        @JvmOverloads
        fun <T : Parcelable> newInstance(
            id: Int,
            items: List<T>,
            multiSelection: Boolean = false,
            title: String? = null,
            payload: Bundle? = null
        ): GenericListDialog = newInstance(items, multiSelection, title, null, payload).apply {
            requireArguments().putInt(ID, id)
        }

        /**
         * The first selected item in a finished dialog's payload, or null when nothing was chosen.
         */
        @JvmStatic
        fun getSelection(payload: Bundle?): Parcelable? = getSelections(payload).firstOrNull()

        /**
         * Every selected item in a finished dialog's payload.
         */
        @JvmStatic
        fun getSelections(payload: Bundle?): List<Parcelable> =
            payload?.getParcelableArrayList<Parcelable>(SELECTED) ?: emptyList()

        /**
         * The payload the dialog was created with, from a finished dialog's payload.
         */
        @JvmStatic
        fun getPayload(payload: Bundle?): Bundle? = payload?.getBundle(PAYLOAD)
    }
}
