/*
 * Runs each started block on a fresh thread and passes it one shared context. That context sends
 * every UI call through a single main-looper Handler. Both start overloads and the static Start go
 * to ThreadContext.post, which creates a new Thread on every call with no pooling.
 */
package gr.dorbeno.sfa.utils.async

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

object AsyncThread : IAsyncThread {

    private object ThreadContext : AsyncContext {
        private val mainHandler = Handler(Looper.getMainLooper())

        /**
         * The executor also starts a separate Thread for every command, so tasks submitted through
         * it run concurrently with no limit.
         */
        override val executor: Executor = Executor {
            Thread(it).start()
        }

        override fun delay(time: Long) {
            try {
                Thread.sleep(time)
            } catch (e: Exception) {
                // an interrupted sleep is ignored
            }
        }

        override fun runOnUi(block: () -> Unit) {
            mainHandler.post(block)
        }

        override fun runOnUi(block: Runnable) {
            mainHandler.post(block)
        }

        override fun runOnUi(block: Runnable, timeInMillis: Long) {
            mainHandler.postDelayed(block, timeInMillis)
        }

        override fun runOnUi(block: () -> Unit, timeInMillis: Long) {
            mainHandler.postDelayed(block, timeInMillis)
        }

        fun post(block: AsyncBlock) {
            Thread { block.run(this) }.start()
        }

        fun post(block: (AsyncContext) -> Unit) {
            Thread { block(this) }.start()
        }
    }

    override fun start(block: AsyncBlock) {
        ThreadContext.post(block)
    }

    override fun start(block: (AsyncContext) -> Unit) {
        ThreadContext.post(block)
    }

    @JvmStatic
    fun Start(block: AsyncBlock) = start(block)
}
