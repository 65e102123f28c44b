package gr.dorbeno.sfa.utils.store.iteminfo

import java.io.Serializable

/**
 * Per-line discount state: details by type plus the item's discount percents.
 */
class LineDiscountData : Serializable {


    /**
     * LineDiscountDetails by discount type.
     */
    val discountDetails = DiscountStore()

    /**
     * Instance of discounts percents.
     */
    var itemDiscountPercents = DiscountPercents()
        private set

    fun getDiscountByTypeId(discountType: Int): LineDiscountDetails? {
        return discountDetails.getDiscount(discountType)
    }


    /**
     * Replaces the percents with a fresh instance, so previously returned percent objects are no
     * longer linked to this data.
     */
    fun clear() {
        discountDetails.clear()
        itemDiscountPercents = DiscountPercents()
    }
    /**
     * Removes all {[LineDiscountDetails] except the given discount types.
     */
    fun keepOnly(vararg discountsToKeep: Int) {
        // An empty list of types removes every discount detail.
        discountDetails.keepOnly(discountsToKeep)
        // also reset discount percents
        itemDiscountPercents = DiscountPercents()
    }

}
