/*
 * Holds one report row: a job id and three optional strings.
 */
package gr.dorbeno.sfa.activities.main.model

data class ExVanReportData(
    val jobId: Int,
    val posted: String?,
    val received: String?,
    val error: String?
)
