/*
 * Forwards each TextWatcher callback to optional lambdas, adding a flag that is false while text
 * is written through this class and true otherwise, so listeners can tell their own writes from
 * user edits. The constructor registers the watcher on the view, and detach unregisters it.
 */
package gr.dorbeno.sfa.utils.textutils

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView

class ControlledTextWatcher @JvmOverloads constructor(
        private val parent: TextView,
        private val onChange: ((CharSequence?, Int, Int, Int, Boolean) -> Unit)? = null,
        private val beforeChange: ((CharSequence?, Int, Int, Int, Boolean) -> Unit)? = null,
        private val afterChange: ((Editable?, Boolean) -> Unit)? = null
) : TextWatcher {
    /**
     * Cleared around programmatic writes and passed as the last argument of every callback.
     */
    private var enabled = false

    init {
        parent.addTextChangedListener(this)
        enabled = true
    }

    var selection: IntRange
        get() {
            return IntRange(parent.selectionStart, parent.selectionEnd)
        }
        set(value) {
            setSelection(value.first, value.last)
        }

    fun setSelection(from: Int, to: Int) {
        (parent as? EditText)?.setSelection(from, to)
    }

    var text: String?
        get() = parent.text?.toString()
        set(value) {
            enabled = false
            parent.text = value
            enabled = true
        }

    fun updateText(value: String) {
        if (parent.text == value) return
        enabled = false
        // Captured before the write, which can move the cursor; both ends are then clamped to the
        // new length, so a cursor at 5..5 becomes 3..3 for a three-character value.
        val selection = selection
        parent.text = value
        setSelection(selection.first.coerceIn(0, value.length), selection.last.coerceIn(0, value.length))
        enabled = true
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        beforeChange?.invoke(s, start, count, after, enabled)
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        onChange?.invoke(s, start, before, count, enabled)
    }

    override fun afterTextChanged(s: Editable?) {
        afterChange?.invoke(s, enabled)
    }

    fun detach() {
        parent.removeTextChangedListener(this)
    }
}
