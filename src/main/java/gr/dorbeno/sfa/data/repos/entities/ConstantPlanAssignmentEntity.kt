/*
 * Maps one database cursor row onto a visit plan assignment record that also serves as a
 * ConstantPlan. The companion factory reads fixed column names and passes the values to the
 * constructor in declaration order.
 */
package gr.dorbeno.sfa.data.repos.entities

import gr.dorbeno.sfa.data.db.SuspendCursor
import gr.dorbeno.sfa.main.model.ConstantPlan
import java.util.UUID

/**
 * Representation of a visit plan
 */
data class ConstantPlanAssignmentEntity(
    override val assignmentId: UUID,
    val contactId: UUID,
    val contactAddressId: UUID,
    val activityAddressId: UUID,
    val planIndex: String?,
    val startPlanDate: String?,
    val constantId: UUID,
    val planId: UUID,
    override val description: String?,
) : ConstantPlan {
    companion object {
        /**
         * Get an specific instance of a record from a database [cursor]
         */
        suspend fun fromCursor(cursor: SuspendCursor): ConstantPlanAssignmentEntity {
            // Each required id uses !!, so a null in its column throws NullPointerException
            // instead of returning a partial entity.
            val assignmentId: UUID = cursor.getUUID("ConPlanAssignmentId")!!
            val contactId: UUID = cursor.getUUID("ContactId")!!
            // Both address ids read the same AddressId column, so contactAddressId and
            // activityAddressId always hold the same value.
            val contactAddressId: UUID = cursor.getUUID("AddressId")!!
            val activityAddressId: UUID = cursor.getUUID("AddressId")!!
            // planIndex and Start stay nullable and may be absent.
            val planIndex: String? = cursor.getString("planIndex")
            val startPlanDate: String? = cursor.getString("Start")
            val constantId: UUID = cursor.getUUID("ConstantId")!!
            val planId: UUID = cursor.getUUID("ConstRoutePlanID")!!
            // showField is required here although the description property accepts null.
            val description: String = cursor.getString("showField")!!
            return ConstantPlanAssignmentEntity(
                assignmentId,
                contactId,
                contactAddressId,
                activityAddressId,
                planIndex,
                startPlanDate,
                constantId,
                planId,
                description
            )
        }
    }
}
