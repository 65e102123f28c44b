/*
 * Immutable record grouping a signature, timestamp and several identifiers with a POSProvider and
 * web flag; sigData defaults to null.
 */
package gr.dorbeno.sfa.data.repos.entities

import gr.dorbeno.sfa.activities.pos.model.POSProvider

data class TokenData(
    val signature: String,
    val timestamp: String,
    val terminal: String,
    val tradeEntryId: String,
    val receiptId: String,
    val efpId: String,
    val workPostId: String,
    val provider: POSProvider,
    val isWeb: Boolean,
    val sigData: String? = null
)
