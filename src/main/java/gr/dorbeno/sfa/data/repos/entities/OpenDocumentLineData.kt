/*
 * Pairs a line id and description with the open-document categories under it.
 */
package gr.dorbeno.sfa.data.repos.entities

data class OpenDocumentLineData(
    val lineId: String,
    val description: String,
    val categories: List<OpenDocumentCategoryData>,
)
