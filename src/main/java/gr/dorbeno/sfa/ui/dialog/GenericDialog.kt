/*
 * Shows a configurable AlertDialog inside a DialogFragment and reports every button press or
 * cancel to the hosting activity. Callers get a GenericDialogBuilder from builder(id), chain
 * setters, and then call build or show. newInstance packs the values into the fragment's
 * arguments, and onCreateDialog reads them back to inflate the layout, run the init callback,
 * translate texts and add buttons. Each press goes through act, which lets the activity decide
 * whether the dialog closes. The show methods tag the fragment with buildTag(id) so it can be
 * found again by id.
 */
package gr.dorbeno.sfa.ui.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.modules.translations.Localization

class GenericDialog : DialogFragment() {

    /**
     * Held only in this field, not in the arguments Bundle; build sets it right after newInstance,
     * and onCreateDialog runs it on the freshly inflated layout.
     */
    private var initViewCallback: ((View) -> Unit)? = null

    /**
     * Caller's id from the arguments, or -1 if missing; it is sent to the activity with every
     * result and forms the fragment tag.
     */
    private val dialogId: Int
        get() = requireArguments().getInt(ID, -1)

    /**
     * Caller data handed back unchanged in onDialogFinished; null when setData was never called.
     */
    private val payload: Bundle?
        get() = requireArguments().getBundle(DATA)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance, and with it initViewCallback, when the activity is recreated on a
        // configuration change.
        retainInstance = true
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val title = requireArguments().getString(TITLE, "") ?: ""
        val positive = requireArguments().getString(POSITIVE, null)
        val negative = requireArguments().getString(NEGATIVE, null)
        val neutral = requireArguments().getString(NEUTRAL, null)
        val resourceId = requireArguments().getInt(RESOURCE_ID)
        val cancelable = requireArguments().getBoolean(CANCELABLE, true)
        val padding = requireArguments().getInt(PADDING, 0)

        // Inflated without a parent, since AlertDialog attaches it through setView.
        val view = LayoutInflater.from(requireContext()).inflate(resourceId, null, false)

        // The value is applied as given to all four sides; zero or less keeps the layout's own
        // padding.
        if (padding > 0) {
            view.setPadding(padding, padding, padding, padding)
        }

        // allow caller to initialize view (bind info etc)
        initViewCallback?.invoke(view)

        // translate text views hierarchically
        translateTextViews(view)

        // Both listeners report button 0; the fragment replaces them once shown, so a back-press
        // cancel reaches the activity through onCancel.
        val builder = AlertDialog.Builder(requireActivity())
            .setView(view)
            .setCancelable(cancelable)
            .setOnDismissListener { act(DialogFinishedListener.BUTTON_CANCELED) }
            .setOnCancelListener { act(DialogFinishedListener.BUTTON_CANCELED) }

        // Mirrors the flag on the fragment, because DialogFragment applies its own cancelable
        // setting to the dialog and would otherwise override the builder's.
        isCancelable = cancelable

        if (title.isNotBlank()) builder.setTitle(title)
        // Null means no button, a blank label means a default label, and any other text is used as
        // is; e.g. setButtons(true, false, false) stores "" for positive, giving an "OK" button
        // and nothing else. The null click listeners are replaced in the show listener below.
        if (!positive.isNullOrBlank()) builder.setPositiveButton(positive, null) else if (positive != null) builder.setPositiveButton("OK", null)
        // Blank negative and neutral labels fall back to fixed texts passed through
        // Localization.translate.
        if (!negative.isNullOrBlank()) builder.setNegativeButton(negative, null) else if (negative != null) builder.setNegativeButton(Localization.translate("Ακύρωση"), null)
        if (!neutral.isNullOrBlank()) builder.setNeutralButton(neutral, null) else if (neutral != null) builder.setNeutralButton(Localization.translate("Αγνόησε"), null)

        val dialog: AlertDialog = builder.create()
        dialog.setCanceledOnTouchOutside(cancelable)
        // The buttons only exist once the dialog is shown. Replacing their listeners here stops
        // AlertDialog's automatic dismiss on click, so the dialog stays open until act gets a true
        // result from the activity.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { act(AlertDialog.BUTTON_POSITIVE) }
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.setOnClickListener { act(AlertDialog.BUTTON_NEUTRAL) }
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setOnClickListener { act(AlertDialog.BUTTON_NEGATIVE) }
        }

        // A blank title also removes the title area from the window.
        if (title.isBlank()) dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawableResource(R.drawable.bg_dialog)
        return dialog
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        act(DialogFinishedListener.BUTTON_CANCELED)
    }

    /**
     * Walks the view tree depth first and replaces each TextView's text with its translation,
     * including buttons and edit fields since they extend TextView; other leaf views are skipped.
     * It runs after the init callback, so text set there is translated as well.
     */
    private fun translateTextViews(view: View) {
        when (view) {
            is TextView -> {
                view.text = Localization.translate(view.text.toString())
            }
            is ViewGroup -> {
                for (i in 0 until view.childCount) {
                    val child: View = view.getChildAt(i)
                    translateTextViews(child)
                }
            }
        }
    }

    /**
     * Single exit for every button and cancel. If the activity implements DialogFinishedListener,
     * it receives the dialog, id, button and payload and returns whether to close. Any other host,
     * or a false result, leaves the dialog showing.
     */
    internal fun act(button: Int) {
        val listener = activity as? DialogFinishedListener
        val finish = listener?.onDialogFinished(dialog, dialogId, button, payload) ?: false
        if (finish) {
            // get view in focus so as to reset soft keyboard display
            val focus = dialog?.currentFocus
            // Hides the soft keyboard through the focused view's window token before dismissing,
            // so the keyboard does not stay open after the dialog is gone.
            focus?.run {
                this.windowToken?.let { token ->
                    (requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(token, 0)
                }
            }
            dismiss()
        }
    }

    /**
     * The tag is buildTag(dialogId), e.g. id 7 gives "GenericDialog_7", which getDialogFrom uses
     * to find the dialog again; two dialogs shown with the same id share a tag.
     */
    fun show(fm: FragmentManager): String {
        val tag = buildTag(dialogId)
        show(fm, tag)
        return tag
    }

    fun show(activity: AppCompatActivity): String = show(activity.supportFragmentManager)

    /**
     * Collects settings in mutable fields and turns them into a GenericDialog only in build, so
     * each show call creates a new fragment from the current values.
     */
    private class GenericDialogBuilder(val id: Int) : IGenericDialogBuilder {
        private var mTitle: String = ""
        private var mPositive: String? = null
        private var mNegative: String? = null
        private var mNeutral: String? = null
        private var mResId: Int = -1
        private var mCancelable: Boolean = true
        private var mPayload: Bundle? = null
        private var mInitView: ((View) -> Unit)? = null
        private var mPadding: Int = 0

        override fun setTitle(title: String): IGenericDialogBuilder {
            mTitle = title
            return this
        }

        // In this boolean form, true stores an empty label so the default text is used, and false
        // stores null so the button is left out.
        override fun setButtons(positive: Boolean, negative: Boolean, neutral: Boolean): IGenericDialogBuilder {
            mPositive = if (positive) "" else null
            mNegative = if (negative) "" else null
            mNeutral = if (neutral) "" else null
            return this
        }

        override fun setButtons(positive: String?, negative: String?, neutral: String?): IGenericDialogBuilder {
            mPositive = positive
            mNegative = negative
            mNeutral = neutral
            return this
        }

        override fun setLayout(resId: Int): IGenericDialogBuilder {
            mResId = resId
            return this
        }

        override fun setCancelable(cancelable: Boolean): IGenericDialogBuilder {
            mCancelable = cancelable
            return this
        }

        override fun setData(data: Bundle): IGenericDialogBuilder {
            mPayload = data
            return this
        }

        override fun setInitViewCallback(action: (View) -> Unit): IGenericDialogBuilder {
            mInitView = action
            return this
        }

        // Stored unchanged and later handed to View.setPadding in onCreateDialog.
        override fun setPaddingDp(padding: Int): IGenericDialogBuilder {
            mPadding = padding
            return this
        }

        override fun build(): GenericDialog {
            // Arguments go in positive, neutral, negative order here, matching newInstance's
            // parameter list rather than the setter's order.
            return newInstance(id, mResId, mTitle, mPositive, mNeutral, mNegative, mCancelable, mPayload, mPadding).also {
                it.initViewCallback = mInitView
            }
        }

        override fun show(fm: FragmentManager): String {
            return build().show(fm)
        }

        override fun show(activity: AppCompatActivity): String {
            return build().show(activity)
        }
    }

    companion object {
        private const val TAG = "GenericDialog"

        private const val ID = "GenericDialog_ID"
        private const val TITLE = "GenericDialog_TITLE "
        private const val POSITIVE = "GenericDialog_POSITIVE"
        private const val NEGATIVE = "GenericDialog_NEGATIVE"
        private const val NEUTRAL = "GenericDialog_NEUTRAL"
        private const val RESOURCE_ID = "GenericDialog.RESOURCE_ID"
        private const val DATA = "GenericDialog.DATA"
        private const val CANCELABLE = "GenericDialog.CANCELABLE"
        private const val PADDING = "GenericDialog.PADDING"

        var title: String = ""

        @JvmStatic
        fun buildTag(id: Int): String {
            return "${TAG}_$id"
        }

        @JvmStatic
        fun builder(id: Int): IGenericDialogBuilder {
            return GenericDialogBuilder(id)
        }

        private fun newInstance(id: Int, resId: Int, title: String, positive: String?, neutral: String?, negative: String?,
                                 cancelable: Boolean, payload: Bundle?, padding: Int): GenericDialog {
            // All values go into the arguments Bundle so they survive fragment recreation. DATA is
            // written only when a payload exists, so payload reads back as null otherwise.
            val args = Bundle().apply {
                putString(POSITIVE, positive)
                putString(NEGATIVE, negative)
                putString(NEUTRAL, neutral)
                putString(TITLE, title ?: "")
                putInt(RESOURCE_ID, resId)
                putInt(ID, id)
                putBoolean(CANCELABLE, cancelable)
                putInt(PADDING, padding)

                payload?.let {
                    putBundle(DATA, it)
                }
            }

            return GenericDialog().apply {
                arguments = args
            }
        }
    }
}
