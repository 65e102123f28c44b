/*
 * Holds InitialDocumentData payloads in memory by id until payloadDone removes them, after which
 * isPayloadDone reports true.
 */
package gr.dorbeno.sfa.documents.order.initialdata

import android.util.SparseArray

object InitialDataManager {
    private val mPayloads = SparseArray<InitialDocumentData>()

    private var lastId = 12300

    fun createNewPayload(): InitialDocumentData {
        // Ids run 12301 to 12501, then repeat; put on a reused id replaces any payload still held
        // there.
        lastId++
        val id = lastId

        // the counter wraps back to 12300 once it passes 12500
        if (lastId > 12500) lastId = 12300

        val payload = InitialDocumentData(id)
        mPayloads.put(id, payload)

        return payload
    }

    fun getPayload(payloadID: Int): InitialDocumentData {
        return mPayloads[payloadID]
    }

    fun payloadDone(payloadID: Int) {
        mPayloads.remove(payloadID)
    }

    fun isPayloadDone(payloadID: Int): Boolean {
        return mPayloads[payloadID] == null
    }
}
