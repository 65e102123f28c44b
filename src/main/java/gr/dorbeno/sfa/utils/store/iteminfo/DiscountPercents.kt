/*
 * Serializable holder of nullable discount percentages and contract fields. Every field starts
 * null, and LineDiscountData resets them by swapping in a fresh instance.
 */
package gr.dorbeno.sfa.utils.store.iteminfo

import java.io.Serializable
import java.math.BigDecimal

class DiscountPercents : Serializable {
    var zoneDiscountPercent: BigDecimal? = null
    var itemDiscountPercent: BigDecimal? = null
    var itemCustDiscountPercent: BigDecimal? = null
    var contractDiscountPercent: BigDecimal? = null
    var traderItemDiscountPercent: BigDecimal? = null
    var contractId: String? = null
    var contractApplyCommDesc: Int? = null

}
