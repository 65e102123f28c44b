/*
 * Gives a background task an executor, ways to post work to the UI thread now or after a delay,
 * and a blocking pause.
 */
package gr.dorbeno.sfa.utils.async

import java.util.concurrent.Executor

interface AsyncContext {
    val executor: Executor
    fun runOnUi(block: Runnable)
    fun runOnUi(block: () -> Unit)
    fun runOnUi(block: Runnable, timeInMillis: Long)
    fun runOnUi(block: () -> Unit, timeInMillis: Long)
    fun delay(time: Long)
}
