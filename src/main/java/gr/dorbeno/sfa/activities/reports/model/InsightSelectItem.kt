/*
 * Models insight pick-list entries as either a header Title or a Description row.
 */
package gr.dorbeno.sfa.activities.reports.model

sealed class InsightSelectItem(
    val type: String,
    val text: String
) {

    /**
     * True only for Title entries.
     */
    fun isHeader() = this is Title

    data class Title(val forType: String, val content: String) : InsightSelectItem(forType, content)
    data class Description(val forType: String, val content: String) : InsightSelectItem(forType, content)
}
