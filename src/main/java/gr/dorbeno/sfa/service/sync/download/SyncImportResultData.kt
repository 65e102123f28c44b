/*
 * Holds a table name, its record count and a warnings flag.
 */
package gr.dorbeno.sfa.service.sync.download

data class SyncImportResultData(
    val table: String,
    val records: Int,
    val warnings: Boolean
)
