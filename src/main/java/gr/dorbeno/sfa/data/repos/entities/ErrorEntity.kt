/*
 * Carries one error record keyed by UUID, with optional message, stack trace and timestamp.
 */
package gr.dorbeno.sfa.data.repos.entities

import java.util.UUID

data class ErrorEntity(val id: UUID, val message: String?, val stacktrace: String?, val timestamp: Long?)
