/*
 * Builds a message describing a data change, with the change type and the CrmSalesItemId of the
 * changed item.
 */
package gr.dorbeno.sfa.documents.opportunities

import gr.dorbeno.sfa.db.cursor.storeutils.StoreItemData
import gr.dorbeno.sfa.utils.store.ChangeType

internal class OpportunityManagerOnDataChangedClosure(
        private val changeType: ChangeType,
        private val data: StoreItemData?
    ) : () -> String {
        override fun invoke(): String {
            // A null data item appears as null in the text instead of failing.
            return "data changed for $changeType , on ${data?.getString("CrmSalesItemId")}"
        }
    }
