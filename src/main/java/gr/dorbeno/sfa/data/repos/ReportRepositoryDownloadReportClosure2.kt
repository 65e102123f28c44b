/*
 * Deletes the file in the shared reference and returns delete()'s result; an empty reference
 * throws NullPointerException.
 */
package gr.dorbeno.sfa.data.repos

import kotlinx.coroutines.CoroutineScope
import java.io.File
import java.util.concurrent.atomic.AtomicReference

class ReportRepositoryDownloadReportClosure2(private val file: AtomicReference<File?>) {
    suspend operator fun invoke(scope: CoroutineScope) = file.get()!!.delete()
}
