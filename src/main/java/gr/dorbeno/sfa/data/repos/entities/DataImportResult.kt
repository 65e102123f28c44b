/*
 * Accumulates per-table record counts and import errors, plus the received data length, and
 * reports through hasData whether anything arrived at all.
 */
package gr.dorbeno.sfa.data.repos.entities

data class DataImportResult(
    private val recordCounts: MutableMap<String, Int> = mutableMapOf(),
    private val errorList: MutableList<DataImportError> = mutableListOf(),
    @JvmField var receivedDataLength: Long = 0
) {
    /**
     * A received length of 3 or less counts as no data.
     */
    val hasData get() = receivedDataLength > 3 || recordCounts.isNotEmpty() || errorList.isNotEmpty()

    val records get() = recordCounts

    val errors get() = errorList

    @JvmOverloads
    fun increment(table: String, amount: Int = 1) {
        // A table not yet in the map starts at zero, so a first default increment stores 1.
        recordCounts[table] = (recordCounts[table] ?: 0) + amount
    }

    fun newError(error: DataImportError) {
        errorList.add(error)
    }

}
