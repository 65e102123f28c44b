package gr.dorbeno.sfa.documents.order.store.mu

import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.utils.bigDecimalFromObject

import java.math.BigDecimal

class MeasurementUnitsHandler(private val muValuesProvider: MeasurementUnitValuesProvider) {

    /**
     * Gets a column name and is signaled if the column is one of them that control the MU
     * calculation.
     */
    fun columnIsForMU(column: String): Boolean {
        return muValuesProvider.isTriggerColumn(column)
    }

    /**
     * This is the origin of MU calculation. Executing this method should apply the changes in the
     * MU etc. The new value of the quantity has already been set to the store item here.
     *
     */
    fun applyMUCalculations(
        storeItemData: CursorRow, column: String, newValue: Any?
    ) {
        // Loads this item into the provider before the ratios and decimals below are read.
        muValuesProvider.setData(storeItemData)
        newValue ?: return  //no need to perform other operations if no changes were made

        val hasB = muValuesProvider.hasMUB()
        val hasC = muValuesProvider.hasMUC()
        val related_AB = muValuesProvider.areABRelated()
        val related_AC = muValuesProvider.areACRelated()
        val ratio_AB_Factor = muValuesProvider.getABRatio()
        val ratio_AC_Factor = muValuesProvider.getACRatio()

        if (column == QTY1) {
            val newQty = (newValue as Number).bigDecimalFromObject(muValuesProvider.getDecimals(
                MU1_DECIMALS))

            if (related_AB && ratio_AB_Factor.compareTo(BigDecimal.ZERO) > 0) {
                // B quantity = A × AB ratio. For example, 3 A with a ratio of 12 gives 36 B.
                val bqty = newQty.multiply(ratio_AB_Factor) //we multiply and not divide
                storeItemData.put(QTY2, bqty.setScale(muValuesProvider.getDecimals(MU2_DECIMALS), BigDecimal.ROUND_HALF_UP))
            }

            if (related_AC && ratio_AC_Factor.compareTo(BigDecimal.ZERO) > 0) {
                val cqty = newQty.multiply(ratio_AC_Factor) //we multiply and not divide
                storeItemData.put(QTY3, cqty.setScale(muValuesProvider.getDecimals(MU3_DECIMALS), BigDecimal.ROUND_HALF_UP))
            }

            // Unrelated units get a quantity of 0 instead of null, but only when they have no
            // value yet.
            if (!related_AB && hasB && (!storeItemData.contains(QTY2) || storeItemData.get(QTY2) == null)) {
                storeItemData.put(QTY2, 0)
            }

            if (!related_AC && hasC && (!storeItemData.contains(QTY3) || storeItemData.getString(QTY3) == null)) {
                storeItemData.put(QTY3, 0)
            }

        } else if (column == QTY2) {

            val newQty = (newValue as Number).bigDecimalFromObject(muValuesProvider.getDecimals(
                MU2_DECIMALS))
            if (related_AB && ratio_AB_Factor.compareTo(BigDecimal.ZERO) > 0) {
                // A quantity = B ÷ AB ratio, e.g. 36 ÷ 12 = 3. The result keeps the scale of A's
                // decimals.
                var aqty = newQty.setScale(muValuesProvider.getDecimals(MU1_DECIMALS), BigDecimal.ROUND_HALF_UP)
                        .divide(ratio_AB_Factor, BigDecimal.ROUND_HALF_UP)

                storeItemData.put(QTY1, aqty)

                // C is recalculated from the new A so that all three units stay consistent.
                if (related_AC && ratio_AC_Factor.compareTo(BigDecimal.ZERO) > 0) {
                    val cqty = aqty.multiply(ratio_AC_Factor)
                    storeItemData.put(QTY3, cqty.setScale(muValuesProvider.getDecimals(MU3_DECIMALS), BigDecimal.ROUND_HALF_UP))
                }

            }
        } else if (column == QTY3) {
            val newQty = (newValue as Number).bigDecimalFromObject(muValuesProvider.getDecimals(
                MU3_DECIMALS))
            if (related_AC && ratio_AC_Factor.compareTo(BigDecimal.ZERO) > 0) {
                var aqty = newQty.setScale(muValuesProvider.getDecimals(MU1_DECIMALS), BigDecimal.ROUND_HALF_UP)
                        .divide(ratio_AC_Factor, BigDecimal.ROUND_HALF_UP)

                storeItemData.put(QTY1, aqty)

                if (related_AB && ratio_AB_Factor.compareTo(BigDecimal.ZERO) > 0) {
                    val bqty = aqty.multiply(ratio_AB_Factor)
                    storeItemData.put(QTY2, bqty.setScale(muValuesProvider.getDecimals(MU2_DECIMALS), BigDecimal.ROUND_HALF_UP))
                }
            }
        } else if (column == QTY_A) {
            // This changes the basic quantity of the alternative unit's group, which then updates
            // the other units in turn.
            storeItemData.getString(AMU_ID)?.let { alterId ->
                onAlternativeChanged(storeItemData, alterId, (newValue as Number).bigDecimalFromObject(muValuesProvider.getDecimals(
                    AMU_DECIMALS)))
            }
        }


        // Switching the alternative unit keeps the current basic quantities and works out the new
        // alternative quantity from them.
        if (column == AMU_ID) {
            val alterId = newValue.toString()
            storeItemData.put(AMU_DECIMALS, muValuesProvider.getDecimalsForMU(alterId))
            val aqty = getAMUQtyFromBasicMUs(storeItemData, alterId)

            // This must run before AMU_ID is overwritten, because it compares the new ID with the
            // old one.
            aQtyChangeClearData(storeItemData, alterId)

            storeItemData.put(QTY_A, aqty)
            storeItemData.put(AMU_ID, alterId)

        } else {
            storeItemData.getString(AMU_ID)?.let {alterId->
                if (listOf(QTY1, QTY2, QTY3).contains(column)) {
                    // A copy is used so that only the computed alternative quantity is written
                    // back to the item.
                    val dataCopy = storeItemData.copy()
                    dataCopy.put(column, newValue) //put the new value. The other columns are already set by the calling code
                    storeItemData.put(QTY_A, getAMUQtyFromBasicMUs(dataCopy, alterId))
                }
            }
        }

        val mu_calculation_typeAB: Int? = if (storeItemData.get(CALC_AB) == null) null else storeItemData.getInt(CALC_AB)
        val mu_calculation_typeAC: Int? = if (storeItemData.get(CALC_AC) == null) null else storeItemData.getInt(CALC_AC)

        // A calculation type other than 1 or 2 on either relation removes all B and C unit data
        // from the item.
        if (mu_calculation_typeAB != null && mu_calculation_typeAB != 1 && mu_calculation_typeAB != 2
            || mu_calculation_typeAC != null && mu_calculation_typeAC != 1 && mu_calculation_typeAC != 2
        ) {

            //we are in a case that the document does not want them
            storeItemData.put(QTY2, null)
            storeItemData.put(QTY3, null)
            storeItemData.put(MUG2, null)
            storeItemData.put(MUG3, null)

            storeItemData.put("MeasurementUnitBCode", null)
            storeItemData.put("MeasurementUnitCCode", null)

            storeItemData.put(MU2_ID, null)
            storeItemData.put(MU3_ID, null)
            storeItemData.put(REL_AB, null)
            storeItemData.put(REL_AC, null)

        }
    }

    /**
     * This clears the transaction extra data (cache) if the new
     * alternative is not the same as the old one
     */
    private fun aQtyChangeClearData(
        storeItemData: CursorRow, beforeAMUID: String) {
        // Cleared only when an alternative unit was set before and it differs from the new one.
        if (storeItemData.getString(AMU_ID) != null
            && beforeAMUID != storeItemData.getString(AMU_ID)) {
            storeItemData.put("SearchedBarcode", null)
            storeItemData.put("AlternativeItemId", null)
            storeItemData.put("AlterCode", null)

        }

    }

    private fun onAlternativeChanged(storeItemData: CursorRow, amuId: String, amuQty: BigDecimal) {
        val amuGroup = muValuesProvider.getGroupOfMU(amuId)
        val basicQtyColumnOfGroup = muValuesProvider.getQtyColumnFromMUGroup(amuGroup)
        val companyItemId = storeItemData.getString("CompanyItemId")
        // With no CompanyItemId the alternative quantity is not applied.
        companyItemId?.let {
            val ratioToBasic = alternativeRatioToBasic(amuId, it)
            // Basic quantity = alternative quantity ÷ its ratio, e.g. 24 ÷ 6 = 4. The scale is
            // fixed at 2, not taken from the unit's decimals.
            val bQty = amuQty.setScale(2, BigDecimal.ROUND_HALF_UP)
                .divide(ratioToBasic, BigDecimal.ROUND_HALF_UP)
            storeItemData.put(basicQtyColumnOfGroup, bQty)
            applyMUCalculations(storeItemData, basicQtyColumnOfGroup, bQty)
        }
    }

    private fun getAMUQtyFromBasicMUs(
        storeItemData: CursorRow, amuID: String
    ): BigDecimal {
        // Stays 0 when the item has no CompanyItemId.
        var rc = BigDecimal(0)
        val companyItemId = storeItemData.getString("CompanyItemId")

        companyItemId?.let {
            val amuGroup = muValuesProvider.getGroupOfMU(amuID)
            val basicQty_OfGroup = muValuesProvider.getQtyColumnFromMUGroup(amuGroup)
            val basicMuOfGroup = muValuesProvider.getBasicMUOfGroup(amuGroup)

            val qtyOfBasicMUOfGroup = storeItemData.getBigDecimal(
                basicQty_OfGroup,
                muValuesProvider.getDecimalsForMU(basicMuOfGroup)
            )

            val ratioToBasic = alternativeRatioToBasic(amuID, it)
            // Alternative quantity = basic quantity of the group × ratio, e.g. 4 × 6 = 24.
            rc = qtyOfBasicMUOfGroup.multiply(ratioToBasic)
            rc = rc.setScale(muValuesProvider.getDecimals(AMU_DECIMALS), BigDecimal.ROUND_HALF_UP)
        }
        return rc
    }

    /**
     * Gets the ratio from the alternative existing in the companyItemId, to the basic unit of the same group
     * that the alternative belong to.
     */
    private fun alternativeRatioToBasic(
        amuId: String,
        companyItemId: String
    ): BigDecimal {
        val amuGroup = muValuesProvider.getGroupOfMU(amuId)
        val basicMuOfGroup = muValuesProvider.getBasicMUOfGroup(amuGroup)
        return muValuesProvider.getRatioToBasic(amuId, basicMuOfGroup, companyItemId)
    }

    /**
     * Gives the ability to get the basic quantity of the selected unit.
     * @data The item data for which we want to know the actual unit
     * @column The column that has been updated and applied its changes on top of any others.
     */
    fun getBasicQuantity(data: CursorRow, column: String): BigDecimal {
        muValuesProvider.setData(data)

        when(column){
            QTY1 -> return BigDecimal(1)
            QTY2 -> return muValuesProvider.getABRatio()
            QTY3 -> return muValuesProvider.getACRatio()
            QTY_A -> {
                //Get the qty of this AMU's group
                data.getString(AMU_ID)?.let {alterId->
                    data.getString("CompanyItemId")?.let {companyItemId->
                        val amuGroup = muValuesProvider.getGroupOfMU(alterId)
                        val qtyColOfGroup = muValuesProvider.getQtyColumnFromMUGroup(amuGroup)
                        var ratio = alternativeRatioToBasic(alterId, companyItemId)

                        // An alternative unit in the B or C group is turned into A units by also
                        // applying the group's ratio to A.
                        when (qtyColOfGroup) {
                            QTY2 -> ratio = ratio.multiply(muValuesProvider.getABRatio())
                            QTY3 -> ratio = ratio.multiply(muValuesProvider.getACRatio())
                        }

                        return ratio
                    }
                }
            }
        }

        return BigDecimal(1)
    }
}
