package gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions

/**
 * A null name marks this element as a row rather than a section; see isSection.
 */
data class SectionDefinition(
    val number: Int, val name: String?, val title: String, val expanded: Boolean = true, val rows: List<RowDefinition> = emptyList()
) {
    /**
     * The element is a section or a row
     */
    fun isSection(): Boolean = name != null

}
