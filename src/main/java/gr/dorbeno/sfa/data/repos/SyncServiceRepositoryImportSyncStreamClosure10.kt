/*
 * Closes each given Closeable in list order; if one throws, the later ones stay open.
 */
package gr.dorbeno.sfa.data.repos

import java.io.Closeable

internal class SyncServiceRepositoryImportSyncStreamClosure10(private val closeables: List<Closeable>) : () -> Unit {
    override fun invoke() {
        closeables.forEach { it.close() }
    }
}
