/*
 * Declares commands that start a payment, void or refund through the Viva, NBG or EPay providers,
 * or finish the screen with an outcome, each carried as an immutable data class deriving from
 * ScreenCommand.
 */
package gr.dorbeno.sfa.activities.pos.commands

import gr.dorbeno.sfa.activities.pos.model.POSResponse
import gr.dorbeno.sfa.screens.base.ScreenCommand
import java.util.UUID

sealed class POSScreenCommand : ScreenCommand() {
    data class StartVivaPayment(val id: UUID, val sig: String, val terminal: String, val sigData: String, val amount: Int, val ISVClientId: String, val ISVClientSecret: String, val ISVSourceCode: String, val installments: Int, val paymentType: String) : ScreenCommand()

    /**
     * Net, VAT and total amounts are passed separately, and nothing here checks that net plus VAT
     * equals total.
     */
    data class StartNBGPayment(val id: UUID, val sig: String, val terminal: String, val timestamp: String, val netAmount: Int, val vatAmount: Int, val totalAmount: Int, val installments: Int) : ScreenCommand()

    data class StartEPayPayment(val id: UUID, val paymentId: String, val netAmount: Int, val vatAmount: Int, val totalAmount: Int, val paymentAmount: Int, val timestamp: String, val signature: String, val terminalId: String, val providerId: String, val paymentType: String) : ScreenCommand()

    /**
     * Only the NBG and EPay voids carry an amount; the Viva void instead passes a signature and
     * its signed data.
     */
    data class StartNBGVoid(val id: UUID, val voidId: String, val amount: Int) : ScreenCommand()

    data class StartVivaVoid(val voidId: String, val sig: String, val sigData: String) : ScreenCommand()

    data class StartEPayVoid(val voidId: String, val amount: Int) : ScreenCommand()

    /**
     * The refund commands carry their amounts as Strings rather than Int, so the sender sets the
     * formatting.
     */
    data class StartNBGRefund(val id: String, val amount: String, val batchNo: String, val authCode: String) : ScreenCommand()

    data class StartVivaRefund(val refundId: String, val sig: String, val sigData: String) : ScreenCommand()

    data class StartEPayRefund(val refundId: String, val amount: String) : ScreenCommand()

    /**
     * result and message default to null, so Finish(false) alone is valid.
     */
    data class Finish(val success: Boolean, val result: POSResponse? = null, val message: String? = null) : ScreenCommand()
}
