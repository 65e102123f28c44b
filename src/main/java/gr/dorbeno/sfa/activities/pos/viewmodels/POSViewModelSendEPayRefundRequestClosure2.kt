/*
 * Builds a text line showing the token data, computed only when invoked.
 */
package gr.dorbeno.sfa.activities.pos.viewmodels

import gr.dorbeno.sfa.data.repos.entities.TokenData

internal class POSViewModelSendEPayRefundRequestClosure2(private val data: TokenData) : Function0<String> {
    override fun invoke(): String = "Token is $data"
}
