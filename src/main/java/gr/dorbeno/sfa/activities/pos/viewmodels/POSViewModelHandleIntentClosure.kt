/*
 * Processes, in a coroutine, the reply URI returned through a VIEW intent. It routes on the URI
 * authority and query parameters to the view model's payment, refund, void or cancel handlers. The
 * state is set to Working first, and any failure thrown along the way is reported and posted as
 * ErrorReply.
 */
package gr.dorbeno.sfa.activities.pos.viewmodels

import android.content.Intent
import android.net.Uri

import gr.dorbeno.sfa.activities.pos.model.POSState
import gr.dorbeno.sfa.utils.log.LogCat

import java.util.UUID

import kotlinx.coroutines.CoroutineScope

/**
 * Handles the result delivered back to the app through a VIEW intent
 */
internal class POSViewModelHandleIntentClosure(
    private val model: POSViewModel,
    private val uri: Uri?,
    private val intent: Intent
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Posted before any validation, so the screen shows progress even when the reply is
        // rejected at once.
        model._state.postValue(POSState.Working)

        try {
            if (uri == null) throw Throwable(model.getString("Δεν λήφθηκαν δεδομένα απάντησης"))
            LogCat.log { "incoming data; $uri" }

            if (intent.action != Intent.ACTION_VIEW) {
                throw Throwable(model.getString("Λήφθηκε λάθος εντολή απάντησης"))
            }
            when (uri.authority) {
                "result" -> {
                    // Only a Result value of "1" reaches the TxnType dispatch; a missing or other
                    // value is handled as a failure.
                    when (uri.getQueryParameter("Result")) {
                        "1" -> {
                            when (uri.getQueryParameter("TxnType") ?: throw Throwable(model.getString("Λήφθηκε απάντηση με λάθος παραμέτρους(%s)", "TxnType"))) {
                                "0" -> model.nbgPaymentResult(model.tokenData, uri)
                                "1" -> model.nbgRefundResult(model.tokenData, uri)
                                "10" -> {
                                    // The cancel id is the part of voidId after its last '|', so
                                    // "a|b|42" gives "42"; a voidId without '|' is used whole.
                                    val jobId = model.voidId?.substringAfterLast('|') ?: throw Throwable(model.getString("Πρόβλημα ανάκτησης κωδικού ακύρωσης"))
                                    model.doSendCancelMessage(jobId)
                                }
                                else -> throw Throwable(model.getString("Λήφθηκε άγνωστη απάντηση") + "(TxnType)")
                            }
                        }
                        else -> {
                            // A fresh payment id is set before failing, so the next attempt starts
                            // with a new id.
                            model.paymentId = UUID.randomUUID()

                            throw Throwable(uri.getQueryParameter("error") ?: "Άγνωστο λάθος")
                        }
                    }
                }

                "viva_refund" -> model.vivaRefundResult(uri)

                "viva_void" -> model.vivaVoidResult(uri)

                "viva_pay" -> model.vivaPaymentResult(model.tokenData, uri)

                else -> throw Throwable(model.getString("Λήφθηκε άγνωστη απάντηση"))
            }
        } catch (e: Throwable) {
            val message = "Error in response $uri"
            // The report wraps the cause with the raw URI, while the posted state carries only the
            // inner message.
            model.reportError(Throwable(message, e), true)
            model._state.postValue(POSState.ErrorReply((e.message ?: "Άγνωστο Λάθος")))
        }
    }
}
