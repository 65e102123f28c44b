/*
 * Declares callbacks that report a print job's outcome: a file name on success, or the exception
 * on failure.
 */
package gr.dorbeno.sfa.printing

import android.os.Bundle

interface IPrintCallback {
    fun printingSuccess(fileName: String, extras: Bundle? = null, email: String? = null)
    fun gotPrintError(e: Exception, extras: Bundle? = null)
}
