/*
 * Supplies the candidate query for an order line's alternate measurement unit and stores the unit
 * the user picks. The query always includes one null row. It adds the item's specific units, or
 * its measurement groups' units when it has none, plus the unit of a linked alternative item code
 * and the customer's unit for the item. Each candidate is left-joined to its unit details. The
 * chosen unit's id, code and decimals are written to the row through mStore.
 */
package gr.dorbeno.sfa.documents.order.listcommands.mu

import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewCommandDefinition

class ChooseAlternateMeasurementUnitCommand(command: CustomViewCommandDefinition) :
    ChooseMeasurementUnitCommand(command) {

    override fun getMUQuery(): String {

        // Null group ids are dropped and the rest are quoted and comma-joined, so A="1", B=null,
        // C="3" gives '1','3'. With all three null the list is empty.
        val muGroups = listOfNotNull(
            mData.getString("MeasurementGroupAId"),
            mData.getString("MeasurementGroupBId"),
            mData.getString("MeasurementGroupCId")
        ).joinToString(separator = ",") { "'$it'" }

        val companyItemId = mData.getString("CompanyItemId")
        // The alternative item id is read only when the row has a DocumentLineId. Otherwise it is
        // null, and the query compares ItemAterCodeId with ''.
        val alternateItemId =
            mData.getString("DocumentLineId")?.let { mData.getString("AlternativeItemId") }

        // The NULL row has no matching unit, so it comes back with a null id and the fallback
        // description. Group units count only when ItemSpecificMUs has no row for the item. UNION
        // removes ids repeated across sources.
        return """SELECT m.MeasurementUnitId,mu.Code,ifNull(mu.Description,'<ΚΥΡΩΣΗ>' ) Description,mu.Decimals,mu.MeasurementGroupId  FROM (
       |           SELECT NULL MeasurementUnitId
       |           UNION
       |           SELECT MeasurementUnitId
       |             FROM ItemSpecificMUs
       |            WHERE CompanyItemId = '${companyItemId}'            UNION
       |           SELECT units.MeasurementUnitId
       |             FROM MeasurementUnitGroups [groups]
       |                  INNER JOIN
       |                  MeasurementUnits units ON units.MeasurementGroupId = [groups].MeasurementGroupId
       |            WHERE [groups].MeasurementGroupId IN ($muGroups) AND 
       |                  NOT EXISTS (
       |                          SELECT 1 FROM ItemSpecificMUs
       |                           WHERE CompanyItemId = '${companyItemId}'                       )
       |           UNION
       |           SELECT MeasurementUnitId
       |             FROM ItemAlterCodes
       |            WHERE ItemAterCodeId = '${alternateItemId ?: ""}'
       |           UNION
       |           SELECT MeUnId MeasurementUnitId
       |             FROM CustomerSupplierItems
       |            WHERE CompanyItemId = '${companyItemId}' AND 
       |                  customerId = '${mData.getString("CurrentCustomerId")}'
       |       ) m
       |       LEFT JOIN
       |       MeasurementUnits mu ON m.MeasurementUnitId = mu.MeasurementUnitId;
       |
       |
       |
       """.trimMargin()
    }

    /**
     * A refresh is always requested here, unlike the attributes command, which requests one only
     * when the code changed.
     */
    override fun processSelectedMU(selectedMU: MUInfo) {
        mStore.change(mData, "AlterMeunID", selectedMU.id)
        mStore.change(mData, "MeasurementUnitAMUCode", selectedMU.code)
        mStore.change(mData, "amuDecimals", selectedMU.decimals)
        mRequiresRefresh = true
        triggerOnFinished()
    }

    companion object {
        @JvmField
        val TAG = "choose_alternate_measurement_unit"
    }
}
