/*
 * A dialog fragment that collects one or two cancellation reasons for a document and hands the
 * joined text back to the hosting activity. newInstance packs the id, a prefilled reason, the
 * warning and required flags and an optional payload into the fragment arguments. The lazy fields
 * read those values back once the fragment is attached. onViewCreated sets the localized labels,
 * marks both fields as mandatory when required, and wires the buttons. On save, the activity
 * receives a bundle with the reason and the payload, decides whether the dialog closes, and can
 * read that bundle with getReason and getPayload, which use the same keys.
 */
package gr.dorbeno.sfa.activities.documents.dialog

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.modules.translations.Translator
import gr.dorbeno.sfa.ui.dialog.DialogFinishedListener

/**
 * A Dialog that asks for the justification of a document cancellation
 */
class DocumentCancellationDialog : DialogFragment() {

    /**
     * View lookups go through requireView, so they throw if read before onCreateView has returned
     * a view; they are first used in onViewCreated.
     */
    private val title by lazy { requireView().findViewById<TextView>(R.id.dialog_cancel_justification_title) }
    private val message by lazy { requireView().findViewById<TextView>(R.id.dialog_cancel_justification_message) }

    private val reason1Title by lazy { requireView().findViewById<TextInputLayout>(R.id.dialog_cancel_justification_reason_1_title) }
    private val reason1 by lazy { requireView().findViewById<TextInputEditText>(R.id.dialog_cancel_justification_reason_1) }
    private val reason2Title by lazy { requireView().findViewById<TextInputLayout>(R.id.dialog_cancel_justification_reason_2_title) }
    private val reason2 by lazy { requireView().findViewById<TextInputEditText>(R.id.dialog_cancel_justification_reason_2) }

    private val cancel by lazy { requireView().findViewById<Button>(R.id.dialog_cancel_justification_cancel) }
    private val save by lazy { requireView().findViewById<Button>(R.id.dialog_cancel_justification_save) }

    /**
     * requireArguments throws if the fragment was created without arguments, as happens when
     * newInstance is bypassed; absent keys read as 0, null or false.
     */
    private val dialogId: Int by lazy { requireArguments().getInt(ID) }
    private val reason: String? by lazy { requireArguments().getString(REASON) }
    private val warning: Boolean by lazy { requireArguments().getBoolean(WARNING) }
    private val payload: Bundle? by lazy { requireArguments().getBundle(PAYLOAD) }
    private val required: Boolean by lazy { requireArguments().getBoolean(REQUIRED) }

    private val translator: Translator by lazy { Localization }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(false)
        // The container is passed only for layout parameters; attachToRoot is false because the
        // fragment manager attaches the view itself.
        return layoutInflater.inflate(R.layout.dialog_cancel_justification, container, false)
    }

    override fun onStart() {
        super.onStart()
        // The window exists only once the dialog has been created, so sizing it to wrap content
        // and replacing its background happens here rather than in onCreateView.
        dialog?.window?.apply {
            setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setBackgroundDrawableResource(R.drawable.bg_dialog)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        title.text = translator.translate("Αιτιολογία ακύρωσης")
        message.isVisible = warning
        message.text =
                translator.translate("Το παραστατικό έχει δημιουργηθεί εκτός σύνδεσης, και η ακύρωση του πρέπει να γίνει εκτός σύνδεσης")
        // A null prefilled reason leaves the first field empty.
        reason1.setText(reason ?: "")
        save.text = translator.translate("Αποθήκευση")
        cancel.text = translator.translate("Ακύρωση")
        reason1Title.hint = translator.translate("Αιτιολογία 1")
        reason2Title.hint = translator.translate("Αιτιολογία 2")

        reason2.requestFocus()

        // The asterisk is appended to the hints already translated above, so those assignments
        // must run first.
        if (required) {
            reason1Title.hint = "${reason1Title.hint}*"
            reason2Title.hint = "${reason2Title.hint}*"

            reason1Title.isHelperTextEnabled = true
            reason2Title.isHelperTextEnabled = true

            reason1Title.helperText = translator.translate("* υποχρεωτικό")
            reason2Title.helperText = translator.translate("* υποχρεωτικό")

            reason1Title.isErrorEnabled = true
            reason2Title.isErrorEnabled = true
        }

        save.setOnClickListener {
            if (required) {
                // Both errors are set before either return, so both empty fields are flagged at
                // once. isEmpty is false for text made only of spaces, so such text passes this
                // check.
                reason1Title.error = if (reason1.text?.isEmpty() == true)
                    translator.translate("* Η αιτιολογία είναι υποχρεωτική") else null
                reason2Title.error = if (reason2.text?.isEmpty() == true)
                    translator.translate("* Η αιτιολογία είναι υποχρεωτική") else null
                if (reason1Title.error != null) {
                    return@setOnClickListener
                }

                if (reason2Title.error != null) {
                    return@setOnClickListener
                }
            }

            // Blank fields are skipped and the separator appears only between two non-blank texts:
            // "A" and "B" give "A - B", "" and "B" give "B", and two blanks give "".
            val reasonText = StringBuilder()
            if (!reason1.text.isNullOrBlank()) {
                reasonText.append(reason1.text)
            }
            if (!reason1.text.isNullOrBlank() && !reason2.text.isNullOrBlank()) {
                reasonText.append(" - ")
            }
            if (!reason2.text.isNullOrBlank()) {
                reasonText.append(reason2.text)
            }
            // The payload from the arguments is returned unchanged next to the composed reason.
            val bundle = bundleOf(
                REASON to reasonText.toString(),
                PAYLOAD to payload
            )

            // The dialog closes only when the listener returns true. If the host activity does not
            // implement DialogFinishedListener, save has no effect and the dialog stays open.
            if (activity is DialogFinishedListener) {
                val listener = activity as DialogFinishedListener
                if (listener.onDialogFinished(dialog, dialogId, Activity.RESULT_OK, bundle)) {
                    dismiss()
                }
            }
        }

        cancel.setOnClickListener {
            dismiss()
        }
    }

    companion object {
        /**
         * The same keys serve the arguments and the result bundle; REASON carries the prefilled
         * text in and the composed text out.
         */
        private const val ID = "document_cancellation_id"

        const val TAG = "document_cancellation"

        private const val REASON = "document_cancellation_reason"
        private const val WARNING = "document_cancellation_warning"
        private const val REQUIRED = "document_cancellation_required"
        private const val PAYLOAD = "document_cancellation_payload"

        @JvmStatic
        @JvmOverloads
        fun newInstance(
            id: Int,
            reason: String,
            warning: Boolean,
            requiredCancellationJustification: Boolean,
            payload: Bundle? = null
        ): DocumentCancellationDialog {
            val dialog = DocumentCancellationDialog()
            dialog.arguments = bundleOf(
                ID to id,
                REASON to reason,
                WARNING to warning,
                REQUIRED to requiredCancellationJustification,
                PAYLOAD to payload
            )
            return dialog
        }

        @JvmStatic
        fun getReason(bundle: Bundle?): String? {
            return bundle?.getString(REASON)
        }

        @JvmStatic
        fun getPayload(bundle: Bundle?): Bundle? {
            return bundle?.getBundle(PAYLOAD)
        }
    }
}
