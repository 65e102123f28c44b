/*
 * Reads every remaining byte of the stored stream, or returns null when no stream is set.
 */
package gr.dorbeno.sfa.data.repos

import java.io.InputStream
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

class DocumentRepositorySendRelatedDocumentToServerByteArrayClosure(
    private val stream: AtomicReference<InputStream?>,
) : suspend (CoroutineScope) -> ByteArray? {
    /**
     * readBytes leaves the stream at its end and does not close it.
     */
    override suspend fun invoke(scope: CoroutineScope): ByteArray? = stream.get()?.readBytes()
}
