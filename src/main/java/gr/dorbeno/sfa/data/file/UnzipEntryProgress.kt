/*
 * Maps one zip entry's own 0–100 progress onto the overall unzip percentage.
 */
package gr.dorbeno.sfa.data.file

internal class UnzipEntryProgress(
    private val currentEntry: Int,
    private val perEntry: Double,
    private val progressListener: (suspend (Int) -> Unit)?
) {
    suspend fun report(entryPercent: Int) {
        progressListener?.let {
            // For example, currentEntry 2, perEntry 25 and entryPercent 40 give 50 + 10 = 60.
            val percent = (currentEntry * perEntry + (entryPercent * perEntry / 100.0)).toInt().coerceIn(0, 100)
            it(percent)
        }
    }
}
