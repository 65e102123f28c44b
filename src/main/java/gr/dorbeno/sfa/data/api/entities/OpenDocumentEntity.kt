package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Open documents entity
 * @property tradeEntryRecLineId The trade entry record line id
 * @property tradeEntryId The trade entry id
 * @property tradeCode The trade code
 * @property justification The justification
 * @property mark The mark
 * @property creationDate The creation date
 * @property dueDate The due date
 * @property issDate The issuance date
 * @property amount The amount
 * @property residual The residual
 * @property customerId The customer id
 * @property customerSiteId The customer site id
 * @property finDimStructLineId The financial dimension structure line id
 * @property finDimNodeCode The financial dimension node code
 * @property finDimNodeDescr The financial dimension node description
 */
@JsonClass(generateAdapter = true)
data class OpenDocumentEntity(
    @Json(name = "TradeEntryRecLineId")
    val tradeEntryRecLineId: String,
    @Json(name = "TradeEntryId")
    val tradeEntryId: String,
    @Json(name = "TradeCode")
    val tradeCode: String,
    @Json(name = "Justification")
    val justification: String,
    @Json(name = "EBMARK")
    val mark: String?,
    @Json(name = "CreationDate")
    val creationDate: String,
    @Json(name = "DueDate")
    val dueDate: String,
    @Json(name = "IssDate")
    val issDate: String,
    @Json(name = "LAmount")
    val amount: Double,
    @Json(name = "LResidual")
    val residual: Double,
    @Json(name = "CustomerId")
    val customerId: String,
    @Json(name = "CustomerSiteId")
    val customerSiteId: String,
    @Json(name = "FinDimStructLineID")
    val finDimStructLineId: String?,
    @Json(name = "FinDimNodeCode")
    val finDimNodeCode: String?,
    @Json(name = "FinDimNodeDescr")
    val finDimNodeDescr: String?
)
