package gr.dorbeno.sfa.documents.order.save

import gr.dorbeno.sfa.db.utils.RecordStatus
import gr.dorbeno.sfa.documents.order.save.OrderSaveDialog.OrderSaveDialogItemType
import gr.dorbeno.sfa.documents.utils.OrderDataSet
import gr.dorbeno.sfa.utils.log.LogCat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Body of [OrderSubmitHandler.fullSave]. A draft is only written on the device. A final document
 * gets its number, is calculated by the commercial policy unless it already is (or the save is
 * local), is checked, linked to its automatic collection when there is one, written on the device
 * and, unless local, queued for upload; a document the server has queued is submitted, as a queued
 * collection is. The steps are shown through the view model's save dialog.
 */
internal class OrderSubmitHandlerFullSaveClosure(
        val owner: OrderSubmitHandler,
        private val local: Boolean,
        private val ignoreChecks: Boolean
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val vm = owner.vm
        val manager = owner.manager
        var hasError = true
        try {
            vm.updateSaveDialog(OrderSaveDialogItemType.SAVE)
            if (!owner.finalize) {
                hasError = !owner.saveLocally()
                return
            }

            vm.updateSaveDialog(OrderSaveDialogItemType.RESERVE_NUMBERING)
            if (!owner.reserveNumbering() || owner.cancelled.get()) return

            val orderRow = withContext(Dispatchers.Main) { manager.gatherData(false) }
            val store = manager.orderStore
                    ?: throw Throwable(vm.getString("Δεν βρέθηκαν τα δεδομένα αποθήκευσης, δοκιμάστε ξανά"))
            var calculated: OrderDataSet? = null
            if (!local && !manager.documentIsCalculated()) {
                vm.updateSaveDialog(OrderSaveDialogItemType.COMMERCIAL_POLICY)
                vm.updateSaveDialog(OrderSaveDialogItemType.WAITING_COMMERCIAL_POLICY)
                calculated = owner.calculatePolicy(orderRow, store, owner.fastDoc).first
            }
            if (owner.cancelled.get()) return

            vm.updateSaveDialog(OrderSaveDialogItemType.VALIDATING)
            if (!ignoreChecks && calculated != null && !owner.checkCalculatedOrder(calculated)) return

            vm.updateSaveDialog(OrderSaveDialogItemType.COLLECTION)
            linkCollection()

            vm.updateSaveDialog(OrderSaveDialogItemType.SEND)
            if (!owner.saveLocally()) return
            if (!local) {
                val dataSet = withContext(Dispatchers.Main) {
                    OrderDataSet.fromOrder(manager.gatherData(), store, manager.documentId)
                }
                val galaxyData = owner.buildGalaxyData(dataSet)
                LogCat.log(OrderSubmitHandlerFullSaveClosure1x5(galaxyData))
                vm.updateSaveDialog(OrderSaveDialogItemType.WAITING)
                vm.repository.sendEntity("Documents", galaxyData).getOrThrow
                owner.setStatus(RecordStatus.SUBMITTED)
            }

            vm.updateSaveDialog(OrderSaveDialogItemType.SEND_SAVE)
            withContext(Dispatchers.Main) { manager.onAfterSaved(owner.finalize) }
            withContext(Dispatchers.Main, OrderSubmitHandlerFullSaveClosure1x6(this))
            owner.showSuccessMessage()
            hasError = false
        } catch (t: Throwable) {
            vm.reportError(t)
        } finally {
            vm.updateSaveDialog(null)
            vm.saveFinished(hasError, false, !hasError && vm.repository.docsGoToMain)
        }
    }

    /**
     * A payment term with automatic receipt gives the document a collection; its id is stored on
     * the document so the two travel together.
     */
    private suspend fun linkCollection() {
        val manager = owner.manager
        val header = withContext(Dispatchers.Main) { manager.gatherData(false) }
        val paymentTerm = header.getString("PaymentTermId") ?: return
        val docType = header.getString("DocumentTypeId") ?: return
        val companyId = header.getString("CompanyId") ?: return
        val collectionId = header.getString("FinDocumentId") ?: ""
        val info = owner.vm.repository.getCollectionInfo(manager.documentId, docType, paymentTerm, collectionId, companyId).getOrNull()
                ?: return
        val finDocId = info.finDocId ?: return
        LogCat.log(OrderSubmitHandlerFullSaveClosure1x2(finDocId))
        owner.vm.repository.setDocumentCollection(manager.documentId, finDocId).getOrThrow
        LogCat.log(OrderSubmitHandlerFullSaveClosure1x4(finDocId))
    }
}
