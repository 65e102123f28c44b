/*
 * Holds one payload from InitialDataManager, either new or loaded by id; read payload only after
 * one of these calls.
 */
package gr.dorbeno.sfa.documents.order.initialdata

class InitialDocumentDataHandler {

    lateinit var payload: InitialDocumentData
        private set

    fun createInitialDataPayload() {
        payload = InitialDataManager.createNewPayload()
    }

    fun loadPayload(payloadID: Int) {
        payload = InitialDataManager.getPayload(payloadID)
    }

}
