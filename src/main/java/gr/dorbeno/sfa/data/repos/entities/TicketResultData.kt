package gr.dorbeno.sfa.data.repos.entities

/**
 * Entity holding ticket result data. Can contain a list of warnings.
 */
data class TicketResultData(
        val data: String?,
        val warnings: List<String> = emptyList()
)
