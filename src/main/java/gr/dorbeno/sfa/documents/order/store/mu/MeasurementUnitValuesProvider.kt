/*
 * Supplies the measurement-unit settings of one order item, along with the column keys under which
 * the item row holds its quantities, units, groups, decimals, relations and ratios.
 * MeasurementUnitsHandler passes the row to setData before it reads any flag or ratio from the
 * provider.
 */
package gr.dorbeno.sfa.documents.order.store.mu

import gr.dorbeno.sfa.db.cursor.CursorRow

import java.math.BigDecimal

interface MeasurementUnitValuesProvider {
    fun isTriggerColumn(column: String): Boolean
    fun setData(itemData: CursorRow)
    fun getDecimals(muDecimalsColumn: String): Int
    fun hasMUB(): Boolean
    fun hasMUC(): Boolean
    fun areABRelated(): Boolean
    fun areACRelated(): Boolean
    /**
     * The handler uses this only when it is above zero: 3 in unit A with ratio 12 gives 36 in unit
     * B, and 36 in B divides back to 3 in A.
     */
    fun getABRatio(): BigDecimal
    fun getACRatio(): BigDecimal

    //gets the group ID of the provided muID
    fun getGroupOfMU(muID: String): String
    fun getQtyColumnFromMUGroup(groupID: String): String
    fun getBasicMUOfGroup(groupID: String): String
    fun getDecimalsForMU(muID: String): Int
    /**
     * The handler multiplies the basic-unit quantity by this ratio to get the alternative
     * quantity, and divides by it to go back.
     */
    fun getRatioToBasic(muId: String, basicMuId: String, companyItemId: String?): BigDecimal
}

const val MU1_ID = "MeasurementUnitAId"
const val QTY1 = "QuantityUnit1"
const val MU2_ID = "MeasurementUnitBId"
const val QTY2 = "QuantityUnit2"
const val MU3_ID = "MeasurementUnitCId"
const val QTY3 = "QuantityUnit3"
const val QTY_A = "AlterQty"
const val AMU_ID = "AlterMeunID"
const val MUG1 = "MeasurementGroupAId"
const val MUG2 = "MeasurementGroupBId"
const val MUG3 = "MeasurementGroupCId"
const val MU1_DECIMALS = "muDecimals1"
const val MU2_DECIMALS = "muDecimals2"
const val MU3_DECIMALS = "muDecimals3"

const val AMU_DECIMALS = "amuDecimals"
const val REL_AB = "MeasurementUnitRelationTypeAB"
const val REL_AC = "MeasurementUnitRelationTypeAC"
const val CALC_AB = "MeasurementUnitCalculationTypeAB"
const val CALC_AC = "MeasurementUnitCalculationTypeAC"
const val AB_RATIO = "ABFactorRatio"
const val AC_RATIO = "ACFactorRatio"
