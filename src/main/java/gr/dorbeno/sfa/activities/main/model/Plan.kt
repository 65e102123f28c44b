/*
 * Holds one plan: an assignment UUID and a description that may be null.
 */
package gr.dorbeno.sfa.activities.main.model

import java.util.UUID

data class Plan(val assignmentId: UUID, val description: String?)
