/*
 * Same shape as ErrorEntity: a UUID id with optional message, stack trace and timestamp.
 */
package gr.dorbeno.sfa.data.repos.entities

import java.util.UUID

data class ErrorHeaderEntity(val id: UUID, val message: String?, val stacktrace: String?, val timestamp: Long?)
