/*
 * Host contract for printing: it supplies a Context, forwards request strings, and receives
 * success or error results.
 */
package gr.dorbeno.sfa.printing

import android.content.Context

interface IPrinterFragment {
    fun getAppContext(): Context
    fun sendRequest(request: String, requestCode: Int = -1)
    fun success(fileName: String? = null, email: String? = null, sendEmail: Boolean = false)
    fun gotError(e: Exception)
}
