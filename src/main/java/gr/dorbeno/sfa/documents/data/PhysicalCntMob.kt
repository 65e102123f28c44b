/*
 * Names the columns of a physical count record. This file holds only the names, with no SQL
 * statement.
 */
package gr.dorbeno.sfa.documents.data

object PhysicalCntMob {

    const val PhysicalCntMobId = "PhysicalCntMobId"

    const val CompanyId = "CompanyId"
    const val WarehouseId = "WarehouseId"
    const val AlterCode = "AlterCode"
    const val AlterQty = "AlterQty"
    const val CompanySiteId = "CompanySiteId"
    const val RecordStatus = "RecordStatus"
}
