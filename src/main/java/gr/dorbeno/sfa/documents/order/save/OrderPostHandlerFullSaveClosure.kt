package gr.dorbeno.sfa.documents.order.save

import gr.dorbeno.sfa.db.utils.RecordStatus
import gr.dorbeno.sfa.documents.order.save.OrderSaveDialog.OrderSaveDialogItemType
import gr.dorbeno.sfa.documents.utils.OrderDataSet
import gr.dorbeno.sfa.utils.log.LogCat
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Body of [OrderPostHandler.fullSave]. The document is written on the device first; a local save
 * ends there. Otherwise its number is reserved, it is posted to the server as a job and the job's
 * status is polled until the server returns the final document, which the manager then applies.
 * The user may stop the wait from the dialog: the document stays pending on the server.
 */
internal class OrderPostHandlerFullSaveClosure(
        val owner: OrderPostHandler,
        private val local: Boolean
) : suspend (CoroutineScope) -> Unit {

    val handler: OrderPostHandler get() = owner

    override suspend fun invoke(scope: CoroutineScope) {
        val cancelled = AtomicBoolean(false)
        var result = false
        try {
            withContext(Dispatchers.Main, OrderPostHandlerFullSaveClosure1x3(this))
            withContext(Dispatchers.Main) {
                owner.saveDialog?.dialogCancelListener = OrderPostHandlerFullSaveClosure1x4(cancelled)
            }

            owner.updateSaveDialog(OrderSaveDialogItemType.SAVE)
            if (owner.saveLocally()) {
                if (local) {
                    result = true
                } else {
                    result = post(cancelled)
                }
            }
            withContext(Dispatchers.Main, OrderPostHandlerFullSaveClosure1x8(this))
            withContext(Dispatchers.Main, OrderPostHandlerFullSaveClosure1x1(this, result))
        } catch (t: Throwable) {
            withContext(Dispatchers.Main, OrderPostHandlerFullSaveClosure1x9(this))
            if (!owner.repo.hasInternet()) {
                withContext(Dispatchers.Main, OrderPostHandlerFullSaveClosure1x2(this, owner.vm.getString("Αδυναμία σύνδεσης με τον Server")))
            } else {
                owner.vm.reportError(t)
            }
        } finally {
            owner.vm.saveFinished(!result, !local, result && owner.repo.docsGoToMain)
        }
    }

    /**
     * Returns true when the server answered with the final document, false when the user stopped
     * waiting for it.
     */
    private suspend fun post(cancelled: AtomicBoolean): Boolean {
        owner.updateSaveDialog(OrderSaveDialogItemType.RESERVE_NUMBERING)
        if (!owner.reserveNumbering()) {
            throw Throwable(owner.vm.getString("Υπήρξε πρόβλημα κατά τη δέσμευση της αρίθμησης"))
        }

        owner.updateSaveDialog(OrderSaveDialogItemType.SEND)
        LogCat.log(OrderPostHandlerFullSaveJobIdClosure1x2(this))
        val original = withContext(Dispatchers.Main) {
            OrderDataSet.fromOrder(owner.manager.gatherData(), requireNotNull(owner.manager.orderStore), owner.manager.documentId)
        }
        val ticket = owner.repo.sendEntityOnline(
                "Documents", owner.manager.documentId, owner.manager.documentIsCalculated(), owner.buildGalaxyData(original)
        ).getOrThrow
        val jobId = ticket.jobID ?: throw Throwable(owner.vm.getString("Δεν μπόρεσε να ληφθεί ο κωδικός εργασίας"))
        LogCat.log(OrderPostHandlerFullSaveJobIdClosure1x3(jobId))
        owner.updateDocumentStatus(owner.manager.documentId, jobId, RecordStatus.PENDING)

        // The wait grows by half a second each round: 0.5, 1, 1.5 seconds and so on.
        owner.updateSaveDialog(OrderSaveDialogItemType.WAITING)
        val time = AtomicReference<Long?>(500L)
        var data: String? = null
        while (data == null) {
            if (cancelled.get() || owner.cancelled.get()) {
                // Sent but not answered yet: the document is saved and pending.
                return false
            }
            LogCat.log(OrderPostHandlerFullSaveClosure1x5(time))
            delay(time.get() ?: 500L)
            time.set((time.get() ?: 0L) + 500L)
            val statusResult = owner.repo.getStatusFor(jobId)
            LogCat.log(OrderPostHandlerFullSaveClosure1x6(statusResult))
            if (statusResult.hasError) {
                owner.repo.logError(statusResult.error!!)
                throw statusResult.error!!
            }
            data = statusResult.getOrNull()?.data
        }

        owner.updateSaveDialog(OrderSaveDialogItemType.SEND_SAVE)
        // The payload is wrapped in brackets so it parses as the one-element array fromJSON reads.
        val dataset = OrderDataSet.fromJSON("[$data]")
        withContext(Dispatchers.Main, OrderPostHandlerFullSaveClosure1x7(this, dataset, original))
        owner.updateDocumentStatus(owner.manager.documentId, jobId, RecordStatus.SUBMITTED)
        return true
    }
}
