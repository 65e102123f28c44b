/*
 * Suspend function that reads both references only when it runs and appends the current text to
 * the current file. A null in either reference throws NullPointerException.
 */
package gr.dorbeno.sfa.screens.baseprint

import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

/**
 * Appends text to print to a file.
 */
internal class BasePrintViewModelDoOutputCopiesBodyClosure6(
    private val file: AtomicReference<File?>,
    private val textToPrint: AtomicReference<String?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        file.get()!!.appendText(textToPrint.get()!!)
    }
}
