/*
 * Returns the reply URI's full string form, computed only when invoked.
 */
package gr.dorbeno.sfa.activities.pos.viewmodels

import android.net.Uri

internal class POSViewModelVivaRefundResultClosure2(private val uri: Uri) : Function0<String> {
    override fun invoke(): String = uri.toString()
}
