/*
 * Immutable record of one document line's expected and selected quantities and service flag.
 */
package gr.dorbeno.sfa.modules.transform

import java.math.BigDecimal

class TransformLine(val documentLineId: String, val companyItemId: String, val expectedQty: BigDecimal, val selectedQty: BigDecimal, val service: Boolean)
