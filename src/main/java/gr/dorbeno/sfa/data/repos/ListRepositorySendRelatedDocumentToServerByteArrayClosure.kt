/*
 * Reads into bytes, through the repository, the stream currently held in the shared reference; a
 * null reference throws at the !! assertion.
 */
package gr.dorbeno.sfa.data.repos

import java.io.InputStream
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope

internal class ListRepositorySendRelatedDocumentToServerByteArrayClosure(
    private val repository: ListRepository,
    private val stream: AtomicReference<InputStream?>,
) : suspend (CoroutineScope) -> ByteArray {
    override suspend fun invoke(scope: CoroutineScope): ByteArray =
        repository.getBytes(stream.get()!!)
}
