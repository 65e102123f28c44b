/*
 * Immutable pair of a UUID identifier and its description text.
 */
package gr.dorbeno.sfa.data.repos.entities

import java.util.UUID

data class TransportData(
    val id: UUID,
    val description: String
)
