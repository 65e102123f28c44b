/*
 * Base for question rows: subclasses bind a QuestionWithAnswer in update and report answers
 * through eventTriggered. Programmatic UI changes made inside withNoListener are not reported, so
 * binding does not echo answers back.
 */
package gr.dorbeno.sfa.activities.questionnaires.viewholders

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import gr.dorbeno.sfa.activities.questionnaires.model.QuestionWithAnswer

abstract class QuestionViewHolder(view: View, private val listener: ((questionId: String, value: Any?) -> Unit)?) :
    RecyclerView.ViewHolder(view) {

    /**
     * True only while a withNoListener block runs; the finally block clears it even if the block
     * throws.
     */
    private var paused = false
    protected var questionId: String? = null

    abstract fun update(data: QuestionWithAnswer)

    /**
     * Run block without notifying the listener
     */
    protected fun withNoListener(block: () -> Unit) {
        try {
            paused = true
            block()
        } finally {
            paused = false
        }
    }

    /**
     * Drops the event while paused, and also when the holder was built with a null listener.
     */
    protected fun eventTriggered(questionId: String, answer: Any?) {
        if (!paused) {
            listener?.invoke(questionId, answer)
        }
    }
}
