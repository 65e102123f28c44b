/*
 * Presets and helpers for GenericDialog: a message dialog with one OK button and HTML-formatted
 * text, and a progress dialog whose message and bar are updated after it is shown. Both presets
 * return the builder, so callers can still add a title, data or other buttons before showing. The
 * lookup helpers find a shown dialog by the tag that buildTag produces, and the top-level
 * functions forward to the object for Kotlin callers.
 */
package gr.dorbeno.sfa.ui.dialog

import android.text.method.ScrollingMovementMethod
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.fragment.app.FragmentManager
import gr.dorbeno.sfa.R

object GenericDialogExtensions {

    @JvmStatic
    fun buildMessage(id: Int, message: String): IGenericDialogBuilder =
        GenericDialog.builder(id)
            .setLayout(R.layout.dialog_generic_message)
            .setButtons(positive = true, negative = false, neutral = false)
            .setInitViewCallback { view ->
                val messageText = view.findViewById<TextView>(R.id.generic_message_text)
                // Newlines become <br> because HTML rendering treats raw line breaks as spaces;
                // "a\nb" then shows on two lines.
                val processed = message.replace("\n", "<br>")
                messageText.text = HtmlCompat.fromHtml(processed, HtmlCompat.FROM_HTML_MODE_LEGACY)
                // Lets text longer than the view scroll inside it.
                messageText.movementMethod = ScrollingMovementMethod()
            }

    @JvmStatic
    @JvmOverloads
    fun buildProgress(
        id: Int,
        allowCancel: Boolean = false,
        initialMessage: String = "",
        indeterminate: Boolean = false,
    ): IGenericDialogBuilder =
        GenericDialog.builder(id)
            .setLayout(R.layout.dialog_generic_progress)
            .setButtons(positive = false, negative = allowCancel, neutral = false)
            .setCancelable(allowCancel)
            .setInitViewCallback { view ->
                view.findViewById<TextView>(R.id.generic_progress_message).text = initialMessage
                // The negative button and the cancel ability both follow allowCancel, so by
                // default the progress dialog has no buttons and ignores back presses and outside
                // taps.
                view.findViewById<ProgressBar>(R.id.generic_progress_bar).isIndeterminate = indeterminate
            }

    /**
     * Updates progress dialog visuals.
     * If current is negative -> switch to indeterminate (message only)
     */
    @JvmStatic
    @JvmOverloads
    fun updateProgress(
        dialog: GenericDialog,
        message: String? = null,
        current: Int = 0,
        max: Int = 100
    ): Boolean {
        // Returns false before the fragment has created its dialog, e.g. right after show, or when
        // the layout lacks these views.
        val messageView = dialog.dialog?.findViewById<TextView>(R.id.generic_progress_message) ?: return false
        val bar = dialog.dialog?.findViewById<ProgressBar>(R.id.generic_progress_bar) ?: return false

        // A null message clears the text rather than keeping the previous one.
        messageView.text = message

        // A negative current only switches the bar to indeterminate and leaves max and progress as
        // they were.
        if (current < 0) {
            if (!bar.isIndeterminate) {
                bar.isIndeterminate = true
            }
        } else {
            if (bar.isIndeterminate) {
                bar.isIndeterminate = false
            }
            // Max is kept at least 1 and progress is clamped into 0..max; e.g. current 150 with
            // max 100 shows 100, and max 0 becomes 1.
            bar.max = max.coerceAtLeast(1)
            bar.progress = current.coerceIn(0, bar.max)
        }

        return true
    }

    /**
     * Returns null when no fragment has the tag or the fragment is not a GenericDialog.
     */
    @JvmStatic
    fun getDialogFrom(manager: FragmentManager, tag: String): GenericDialog? =
        manager.findFragmentByTag(tag) as? GenericDialog

    @JvmStatic
    fun getDialogFrom(manager: FragmentManager, id: Int): GenericDialog? =
        getDialogFrom(manager, GenericDialog.buildTag(id))
}

/**
 * Top-level forms of [GenericDialogExtensions], for Kotlin callers that import them by name.
 */
fun buildMessage(dialogId: Int, message: String?): IGenericDialogBuilder =
    GenericDialogExtensions.buildMessage(dialogId, message ?: "")

/**
 * The title argument becomes the progress message text, not a dialog title; null becomes an empty
 * message.
 */
fun buildProgress(dialogId: Int, allowCancel: Boolean = false, title: String? = null, indeterminate: Boolean = false): IGenericDialogBuilder =
    GenericDialogExtensions.buildProgress(dialogId, allowCancel, title ?: "", indeterminate)

fun FragmentManager.getDialogFrom(id: Int): GenericDialog? = GenericDialogExtensions.getDialogFrom(this, id)

fun FragmentManager.getDialogFrom(tag: String): GenericDialog? = GenericDialogExtensions.getDialogFrom(this, tag)

/**
 * With the defaults, this shows a determinate bar at 0 of 100 and clears the message.
 */
fun GenericDialog.updateProgress(message: String? = null, current: Int = 0, max: Int = 100): Boolean =
    GenericDialogExtensions.updateProgress(this, message, current, max)
