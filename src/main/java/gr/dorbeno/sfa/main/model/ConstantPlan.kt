/*
 * Describes a plan by an optional description and a required assignment id.
 */
package gr.dorbeno.sfa.main.model

import java.util.UUID

interface ConstantPlan {

    val description: String?

    val assignmentId: UUID
}
