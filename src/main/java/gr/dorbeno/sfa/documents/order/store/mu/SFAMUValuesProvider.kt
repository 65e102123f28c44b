/*
 * Supplies measurement-unit values for one item row. setData stores a CursorRow, and the unit
 * checks, ratio getters, getDecimals and group lookups all read that row, so setData must be
 * called first. Before it is called, most of these return false, zero or an empty string, but
 * areABRelated and areACRelated return true. getGroupOfMU, getRatioToBasic and getDecimalsForMU do
 * not use the stored row and query MeasurementUnits by id instead.
 */
package gr.dorbeno.sfa.documents.order.store.mu

import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.db.utils.SingleLineQueryResult
import gr.dorbeno.sfa.utils.bigDecimalFromObject
import java.math.BigDecimal

class SFAMUValuesProvider : MeasurementUnitValuesProvider {

    private var mData: CursorRow? = null

    /**
     * isTriggerColumn matches column names against this list exactly and case-sensitively.
     */
    private val triggerColumns = listOf("QuantityUnit1", "QuantityUnit2", "QuantityUnit3", "AlterQty", "AlterMeunID")

    override fun isTriggerColumn(column: String): Boolean = column in triggerColumns

    override fun setData(itemData: CursorRow) {
        mData = itemData
    }

    /**
     * True only when the row has the column and its value is non-null. With no row set, this is
     * false.
     */
    override fun hasMUB(): Boolean = mData?.contains("MeasurementUnitBId") == true && mData?.get("MeasurementUnitBId") != null

    override fun hasMUC(): Boolean = mData?.contains("MeasurementUnitCId") == true && mData?.get("MeasurementUnitCId") != null

    // relation type 4 marks the two units as unrelated
    override fun areABRelated(): Boolean = mData?.getInt("MeasurementUnitRelationTypeAB") != 4

    override fun areACRelated(): Boolean = mData?.getInt("MeasurementUnitRelationTypeAC") != 4

    /**
     * Example: a factor of 4 with calculation type 2 yields 1/4 = 0.25 at 20 decimals. A missing
     * calculation type defaults to 1 and returns the factor unchanged. A zero or null factor skips
     * the inversion, so no division by zero occurs, and zero is returned.
     */
    override fun getABRatio(): BigDecimal {
        if (!areABRelated()) return BigDecimal.ZERO
        val abRatio = mData?.getBigDecimal("ABFactorRatio", 20)
        return if (abRatio != null && abRatio.compareTo(BigDecimal.ZERO) != 0) {
            // calculation type 2 means the stored factor is the inverse ratio
            when (mData?.getInt("MeasurementUnitCalculationTypeAB") ?: 1) {
                2 -> BigDecimal.ONE.divide(abRatio, 20, BigDecimal.ROUND_HALF_UP)
                else -> abRatio
            }
        } else {
            abRatio ?: BigDecimal.ZERO
        }
    }

    /**
     * Same steps as getABRatio, but for the C unit's relation, factor and calculation type.
     */
    override fun getACRatio(): BigDecimal {
        if (!areACRelated()) return BigDecimal.ZERO
        val acRatio = mData?.getBigDecimal("ACFactorRatio", 20)
        return if (acRatio != null && acRatio.compareTo(BigDecimal.ZERO) != 0) {
            when (mData?.getInt("MeasurementUnitCalculationTypeAC") ?: 1) {
                2 -> BigDecimal.ONE.divide(acRatio, 20, BigDecimal.ROUND_HALF_UP)
                else -> acRatio
            }
        } else {
            acRatio ?: BigDecimal.ZERO
        }
    }

    override fun getGroupOfMU(muID: String): String = SingleLineQueryResult().executeQuerySingleColumn("SELECT MeasurementGroupId FROM MeasurementUnits WHERE MeasurementUnitId='$muID'")

    override fun getRatioToBasic(muId: String, basicMuId: String, companyItemId: String?): BigDecimal {
        // For r1, UNION with ORDER BY o LIMIT 1 picks one ratio for muId, preferring the
        // item-specific row (o = 1) over the generic one (o = 2). Dividing by the basic unit's
        // ratio gives, for example, 12 / 1 = 12. Because of the LEFT JOIN, a missing basic unit
        // leaves r2.ratio null.
        val query = "SELECT r1.ratio / r2.ratio FROM " +
            "(SELECT ratio AS Ratio, MeasurementUnitId,2 AS o FROM MeasurementUnits WHERE MeasurementUnitId = '$muId' " +
            "UNION " +
            "SELECT ratio AS Ratio, MeasurementUnitId, 1 AS o FROM ItemSpecificMUs " +
            "WHERE CompanyItemId = '$companyItemId' AND MeasurementUnitId = '$muId'  " +
            "ORDER BY o  LIMIT 1) r1 " +
            "LEFT JOIN MeasurementUnits r2 ON r2.MeasurementUnitId= '$basicMuId' "
        return SingleLineQueryResult().executeQuery(query).getFloat().bigDecimalFromObject(10)
    }

    override fun getDecimalsForMU(muID: String): Int =
        SingleLineQueryResult().executeQuery("SELECT Decimals FROM MeasurementUnits WHERE MeasurementUnitId='$muID'").getInt()

    /**
     * Returns 0 when no row is set.
     */
    override fun getDecimals(muDecimalsColumn: String): Int = mData?.getInt(muDecimalsColumn) ?: 0

    /**
     * Groups are checked in the order A, B, C, so if two groups share an id, the earlier column
     * wins. An unmatched id gives "".
     */
    override fun getQtyColumnFromMUGroup(groupID: String): String = when (groupID) {
        mData?.getString("MeasurementGroupAId")   -> "QuantityUnit1"
        mData?.getString("MeasurementGroupBId") -> "QuantityUnit2"
        mData?.getString("MeasurementGroupCId") -> "QuantityUnit3"
        else                                    -> ""
    }

    /**
     * Uses the same A, B, C matching order, returning that group's unit id, or "" when the unit is
     * null.
     */
    override fun getBasicMUOfGroup(groupID: String): String = when (groupID) {
        mData?.getString("MeasurementGroupAId")   -> mData?.getString("MeasurementUnitAId") ?: ""
        mData?.getString("MeasurementGroupBId") -> mData?.getString("MeasurementUnitBId") ?: ""
        mData?.getString("MeasurementGroupCId") -> mData?.getString("MeasurementUnitCId") ?: ""
        else                                    -> ""
    }

}
