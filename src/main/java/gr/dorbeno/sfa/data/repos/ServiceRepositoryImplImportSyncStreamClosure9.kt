/*
 * Closes the captured Closeables in list order; one throwing close skips the rest.
 */
package gr.dorbeno.sfa.data.repos

import java.io.Closeable

internal class ServiceRepositoryImplImportSyncStreamClosure9(
    private val closeables: List<Closeable>
) : () -> Unit {

    override fun invoke() {
        closeables.forEach(Closeable::close)
    }
}
