/*
 * Reports whether the file in the shared reference exists on disk; an empty reference throws
 * NullPointerException rather than returning false.
 */
package gr.dorbeno.sfa.data.repos

import kotlinx.coroutines.CoroutineScope
import java.io.File
import java.util.concurrent.atomic.AtomicReference

class ReportRepositoryDownloadReportExistsClosure(private val file: AtomicReference<File?>) {
    suspend operator fun invoke(scope: CoroutineScope) = file.get()!!.exists()
}
