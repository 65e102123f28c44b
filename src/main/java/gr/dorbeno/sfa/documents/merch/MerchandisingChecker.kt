/*
 * Tells whether a merchandising document has lines: false for a null store, or a null or empty
 * stored item list.
 */
package gr.dorbeno.sfa.documents.merch

import gr.dorbeno.sfa.documents.DocumentChecker
import gr.dorbeno.sfa.utils.store.Store

class MerchandisingChecker:DocumentChecker(){
    override fun hasLines(store: Store?): Boolean {
        return !(store == null || store.getStoredItems(true) == null || store.getStoredItems(true).isEmpty())
    }
}
