/*
 * Holds an error's id, message and date label for a listing.
 */
package gr.dorbeno.sfa.activities.errors.models

import java.util.UUID

data class ErrorHeader(val id: UUID, val message: String, val date: String)
