package gr.dorbeno.sfa.data.repos.entities

import java.math.BigDecimal

/**
 * What a collection document needs to know about the financial document it settles; only the
 * document type is always known, the rest stays null when it could not be found.
 */
data class CollectionData(
    val finDocTypeId: String,
    val finDocId: String? = null,
    val docValue: BigDecimal? = null,
    val autoFundAccount: String? = null,
    val autoFundAccountDesc: String? = null,
    val autoFundAccountStatus: Int? = null,
    val isReceiptScreen: Boolean = false,
    val entryKind: Int = 0,
    val refundId: String? = null,
    val posProvider: Int? = null,
    val webProvider: Boolean? = null,
    val status: Int? = null,
    val creditCardId: String? = null,
    val creditCardDescription: String? = null
)
