/*
 * Builds a text line showing the loaded ISV data, computed only when invoked.
 */
package gr.dorbeno.sfa.activities.pos.viewmodels

import gr.dorbeno.sfa.data.repos.entities.ISVData

internal class POSViewModelSendAppPaymentRequestClosure3(private val isvData: ISVData) : Function0<String> {
    override fun invoke(): String = "loaded isv data $isvData"
}
