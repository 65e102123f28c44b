/*
 * Reads one chunk from the stream into the buffer held in the data reference and returns the byte
 * count, or -1 at end of stream.
 */
package gr.dorbeno.sfa.data.file

import java.io.InputStream
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope

internal class FileManagerSaveStreamInlinedUseLambda1(
    private val data: AtomicReference<ByteArray?>,
    private val stream: InputStream,
    private val totalData: AtomicReference<Long?>,
    private val total: Long,
    private val progressListener: ((Long, Long) -> Unit)?
) : suspend (CoroutineScope) -> Int {

    /**
     * The reference must hold a buffer, or the !! throws; each call fills it from index 0.
     */
    @Suppress("BlockingMethodInNonBlockingContext")
    override suspend fun invoke(scope: CoroutineScope): Int = stream.read(data.get()!!, 0, data.get()!!.size)
}
