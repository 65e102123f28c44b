/*
 * Shows a dialog for entering an amount for a document line type, or for choosing to collect the
 * whole debt or to manage payments, with a switch between the branch's open charges and all of the
 * customer's open charges. newInstance packs the arguments into a bundle, and lazy properties read
 * them back. onViewCreated sets translated labels, visibility and the input format. Every button
 * goes through valueSelected, which builds a result bundle for the host activity's
 * DialogFinishedListener. The dialog closes, and the switch state is saved as the next default,
 * only when that listener returns true; the static getters read the result bundle.
 */
package gr.dorbeno.sfa.screens.document.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.data.prefs.AppPreferences
import gr.dorbeno.sfa.data.prefs.IPreferences
import gr.dorbeno.sfa.documents.data.FinDocumentLine.EType
import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.ui.dialog.DialogFinishedListener
import gr.dorbeno.sfa.utils.textutils.DecimalInputFilter
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.NumberFormat
import android.content.DialogInterface

class CollectionValueDialog : DialogFragment() {


    companion object {

        const val TAG = "collection_value"

        /**
         * Argument keys; VALUE and FROM_SITE are only written into the result bundle built by
         * valueSelected.
         */
        private const val ID = "collection_value_id"
        private const val TYPE = "collection_value_type"
        private const val DECIMALS = "collection_value_decimals"
        private const val DOCS = "collection_value_allow_docs"
        private const val ALL_DOCS = "collection_value_allow_all_docs"
        private const val STARTING = "collection_value_starting_value"

        private const val VALUE = "collection_value_value"
        private const val FROM_SITE = "collection_value_from_site"

        /**
         * The type is stored as its int value and turned back with EType.valueOf; a null
         * defaultValue leaves the amount field empty.
         */
        fun newInstance(id: Int,
                        type: EType,
                        decimals: Int,
                        allowDocs: Boolean,
                        allowAllDocs: Boolean,
                        defaultValue: BigDecimal? = null): CollectionValueDialog {
            val fragment = CollectionValueDialog()
            fragment.arguments = bundleOf(
                    ID to id,
                    TYPE to type.value,
                    DECIMALS to decimals,
                    DOCS to allowDocs,
                    ALL_DOCS to allowAllDocs,
                    STARTING to defaultValue)

            return fragment
        }

        /**
         * Only the save action puts VALUE in the bundle, so calling this on any other result makes
         * the non-null cast fail.
         */
        fun getValue(bundle: Bundle): BigDecimal {
            return bundle.getSerializable(VALUE) as BigDecimal
        }

        fun getType(bundle: Bundle): EType {
            return EType.valueOf(bundle.getInt(TYPE))
        }

        fun getDecimals(bundle: Bundle): Int {
            return bundle.getInt(DECIMALS)
        }

        fun showFromSite(bundle: Bundle): Boolean {
            return bundle.getBoolean(FROM_SITE)
        }
    }

    private var nf: NumberFormat? = null

    /**
     * Each view lookup uses requireView, so it throws if first touched before onCreateView has
     * returned a view.
     */
    private val title: TextView by lazy {
        requireView().findViewById<TextView>(R.id.collection_value_select_title)
    }
    private val text: TextInputLayout by lazy {
        requireView().findViewById<TextInputLayout>(R.id.collection_value_select_text)
    }
    private val value: TextInputEditText by lazy {
        requireView().findViewById<TextInputEditText>(R.id.collection_value_select_value)
    }

    private val all: Button by lazy {
        requireView().findViewById<Button>(R.id.collection_value_select_all)
    }

    private val docs: Button by lazy {
        requireView().findViewById<Button>(R.id.collection_value_select_docs)
    }

    private val filterTitle: TextView by lazy {
        requireView().findViewById<TextView>(R.id.collection_value_select_open_filter_title)
    }

    private val filterSubTitle: TextView by lazy {
        requireView().findViewById<TextView>(R.id.collection_value_select_open_filter_sub_title)
    }

    private val filterSite: SwitchCompat by lazy {
        requireView().findViewById<SwitchCompat>(R.id.collection_value_select_open_filter)
    }


    private val cancel: Button by lazy {
        requireView().findViewById<Button>(R.id.collection_value_select_cancel)
    }
    private val save: Button by lazy {
        requireView().findViewById<Button>(R.id.collection_value_select_save)
    }

    /**
     * Argument-backed values are read from the arguments on first use and then cached.
     */
    private val dialogId: Int by lazy {
        requireArguments().getInt(ID)
    }
    private val type: EType by lazy {
        EType.valueOf(requireArguments().getInt(TYPE))
    }
    private val decimals: Int by lazy {
        requireArguments().getInt(DECIMALS)
    }
    private val allowDocs: Boolean by lazy {
        requireArguments().getBoolean(DOCS)
    }
    private val allowAll: Boolean by lazy {
        requireArguments().getBoolean(ALL_DOCS)
    }

    /**
     * The safe cast gives null when no starting value was passed.
     */
    private val startingValue: BigDecimal? by lazy {
        requireArguments().getSerializable(STARTING) as? BigDecimal
    }

    private val prefs: IPreferences by lazy {
        AppPreferences(requireContext())
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(false)
        // Inflates with the fragment's own layoutInflater rather than the inflater parameter.
        return layoutInflater.inflate(R.layout.dialog_collection_value_select, container, false)
    }

    override fun onStart() {
        super.onStart()
        // The window exists only once the dialog is started, so size and background are applied
        // here rather than in onViewCreated.
        dialog?.window?.let {
            it.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            it.setBackgroundDrawableResource(R.drawable.bg_dialog)
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Each label is Greek source text passed through Localization.translate by the private
        // getString below.
        title.text = getString(type.asString())
        text.hint = getString("Ποσό")
        all.text = getString("ΕΙΣΠΡΑΞΗ ΣΥΝΟΛΙΚΗΣ ΟΦΕΙΛΗΣ")
        docs.text = getString("ΔΙΑΧΕΙΡΙΣΗ ΠΛΗΡΩΜΩΝ")

        cancel.text = getString("Ακύρωση")
        save.text = getString("Αποθήκευση")

        filterTitle.text = getString("Επιλογή ανοιχτών χρεώσεων")

        // action codes: -2 whole debt, -3 manage documents, -1 save, 0 cancel
        all.setOnClickListener { valueSelected(DialogFinishedListener.BUTTON_NEGATIVE) }
        docs.setOnClickListener { valueSelected(DialogFinishedListener.BUTTON_NEUTRAL) }
        save.setOnClickListener { valueSelected(DialogFinishedListener.BUTTON_POSITIVE) }
        cancel.setOnClickListener { valueSelected(DialogFinishedListener.BUTTON_CANCELED) }

        // Reacts to clicks only; setting isChecked in code does not trigger this listener.
        filterSite.setOnClickListener { updateCustDescription() }

        // A credit with documents allowed hides the amount field and skips prefilling it.
        // Otherwise, for example, a starting value of 12.345 with 2 decimals is shown as 12.35 and
        // fully selected.
        text.visibility = if(allowDocs && type == EType.Credit) View.GONE else View.VISIBLE
        if (text.visibility == View.VISIBLE) {
            value.setText(startingValue?.setScale(decimals, RoundingMode.HALF_UP)?.toString()
                    ?: "")
            value.selectAll()
        }

        // INVISIBLE keeps the button's space in the layout, while the filter views use GONE and
        // collapse.
        all.visibility = if (allowDocs && allowAll) View.VISIBLE else View.INVISIBLE
        docs.visibility = if (allowDocs) View.VISIBLE else View.INVISIBLE
        filterTitle.visibility = if (allowDocs) View.VISIBLE else View.GONE
        filterSubTitle.visibility = if (allowDocs) View.VISIBLE else View.GONE
        filterSite.visibility = if (allowDocs) View.VISIBLE else View.GONE


        // Restores the switch from the value stored after the last accepted result. The subtitle
        // must then be refreshed by hand because the click listener does not fire.
        filterSite.isChecked = prefs.openDocsFilterInitialValue
        updateCustDescription()




        // Builds the pattern from decimals, so 2 gives "##.##" and 0 gives "##".
        val format = StringBuilder().apply {
            append("##")
            if (decimals > 0) {
                append(".")
                append("#".repeat(decimals))
            }
        }.toString()
        nf = DecimalFormat(format)

        value.filters = arrayOf(DecimalInputFilter(decimals))

        isCancelable = true
    }

    /**
     * Back press or an outside tap is reported to the host as the same cancel action as the cancel
     * button.
     */
    override fun onCancel(dialog: DialogInterface) {
        valueSelected(DialogFinishedListener.BUTTON_CANCELED)
    }


    /**
     * Builds the result bundle for the given action code, with the line type, decimals and switch
     * state, and adds the parsed amount on save. Any failure is shown as a toast instead of
     * closing the dialog.
     */
    private fun valueSelected(action: Int) {
        try {
            val bundle = bundleOf(
                    TYPE to type.value,
                    DECIMALS to decimals,
                    FROM_SITE to filterSite.isChecked
            )
            if (action == DialogFinishedListener.BUTTON_POSITIVE) {
                // A comma is turned into a point, so "3,5" with 2 decimals becomes 3.50. Empty or
                // unparsable text yields null, and the Throwable thrown then is caught below.
                val value = (value.text?.toString()?.replace(',', '.') ?: "0").toBigDecimalOrNull()?.setScale(decimals, BigDecimal.ROUND_HALF_UP)
                        ?: throw Throwable(getString("Υπήρξε πρόβλημα στην ανάκτηση της αξίας"))
                bundle.putSerializable(VALUE, value)
            }

            // Whole-debt and manage-payments actions are dropped when documents are not allowed,
            // even though their buttons are only made INVISIBLE.
            if(!allowDocs && (action == DialogFinishedListener.BUTTON_NEUTRAL || action == DialogFinishedListener.BUTTON_NEGATIVE)){
                return
            }

            // If the activity is not a DialogFinishedListener, or it returns false, the dialog
            // stays open and the preference is left unchanged.
            if ((activity as? DialogFinishedListener)?.onDialogFinished(dialog, dialogId, action, bundle) == true) {
                prefs.openDocsFilterInitialValue = filterSite.isChecked
                dismiss()
            }
        } catch (ex: Throwable) {
            // The exception message is passed through translation again, and a missing message
            // falls back to a generic error text.
            Toast.makeText(requireContext(), getString(ex.message
                    ?: "Άγνωστο Λάθος"), Toast.LENGTH_SHORT).show()
        }
    }


    /**
     * The subtitle describes the current switch choice: the branch's charges when checked, all of
     * the customer's charges when not.
     */
    private fun updateCustDescription() {
        filterSubTitle.text = if (filterSite.isChecked) {
            getString("Χρήση μόνο των ανοιχτών χρεώσεων του υποκαταστήματος")
        } else {
            getString("Χρήση όλων των ανοιχτών χρεώσεων του πελάτη")
        }
    }


    /**
     * Shadows Fragment.getString for String keys, forwarding any extra parameters to
     * Localization.translate.
     */
    private fun getString(item: String, vararg params: String): String {
        return Localization.translate(item, *params)
    }

}
