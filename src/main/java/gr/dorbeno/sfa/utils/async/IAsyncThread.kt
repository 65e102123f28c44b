package gr.dorbeno.sfa.utils.async

/**
 * Runs tasks on background threads
 */
interface IAsyncThread {

    /**
     * Each call runs the block on its own new thread and returns at once.
     */
    fun start(block: (AsyncContext) -> Unit)

    fun start(block: AsyncBlock)
}
