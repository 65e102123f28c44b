/*
 * Holds one transition linking a document type and flow node to the next ones; RefundDefTrans
 * defaults to 0.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TransformationFlow(
    val CurrentTransFNodeId: String,
    val DocTypeId: String,
    val NextDocTypeId: String,
    val NextTransFNodeId: String,
    val TransFlowId: String,
    val RefundDefTrans: Int = 0
)
