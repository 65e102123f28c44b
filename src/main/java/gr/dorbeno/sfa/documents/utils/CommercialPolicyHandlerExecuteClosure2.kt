/*
 * Runs as a suspend function value on a given CoroutineScope, obtaining a ticket number and then
 * querying the handler's repository for that ticket's status on a fixed 500 ms interval. On
 * success the parsed order and ticket number go into AtomicReferences, and
 * CommercialPolicyHandlerExecuteClosure2x3 runs them on the main dispatcher. On failure it reports
 * the error, clears the handler's originalOrder, and runs CommercialPolicyHandlerExecuteClosure2x4
 * on the main dispatcher.
 */
package gr.dorbeno.sfa.documents.utils

import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.repos.entities.TicketResultData
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.documents.order.store.OrderStore
import gr.dorbeno.sfa.utils.log.LogCat
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Requests a commercial policy ticket and polls its status until the calculated order
 * is available, then hands it to the main thread. Any failure is reported on the main thread.
 */
internal class CommercialPolicyHandlerExecuteClosure2(
  val handler: CommercialPolicyHandler,
  val headerData: CursorRow,
  val store: OrderStore,
  val documentID: String,
  val fastDoc: Boolean,
  val listener: CommercialPolicyHandler.CommercialPolicyListener?,
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    try {
      // getOrThrow sends a failed ticket request straight to the catch block.
      val ticketNum: Int = handler.ticket(headerData, store, documentID, fastDoc).getOrThrow
      LogCat.log(CommercialPolicyHandlerExecuteClosure2x1)

      delay(500L)
      do {
        val resultForTicketNum: Result<TicketResultData> = handler.repo.getStatusFor(ticketNum)
        LogCat.log(CommercialPolicyHandlerExecuteClosure2x2(resultForTicketNum))

        // A repository error is logged, then rethrown, so the catch block handles it.
        if (resultForTicketNum.hasError) {
          handler.repo.logError(resultForTicketNum.error!!)
          throw resultForTicketNum.error!!
        }

        val jsonOrder = resultForTicketNum.getOrNull()?.data

        if (jsonOrder != null) {
          // The payload is wrapped in brackets so fromJSON receives JSON array text.
          val order = AtomicReference<OrderDataSet?>(OrderDataSet.fromJSON("[$jsonOrder]"))
          val ticketRef = AtomicReference<Int?>(ticketNum)
          withContext(Dispatchers.Main, CommercialPolicyHandlerExecuteClosure2x3(this, order, ticketRef))

          // exit here
          return
        }

        LogCat.log(CommercialPolicyHandlerExecuteClosure2x1)
        // The loop has no attempt limit and ends only on data or a thrown error.
        delay(500L)
      } while (true)
    } catch (t: Throwable) {
      handler.vm.reportError(t, true)
      // Cleared before the failure closure runs on the main dispatcher.
      handler.originalOrder = null
      withContext(Dispatchers.Main, CommercialPolicyHandlerExecuteClosure2x4(this, t))
    }
  }
}
