/*
 * Groups open documents under a category id with an optional code and description.
 */
package gr.dorbeno.sfa.data.repos.entities

data class OpenDocumentCategoryData(
    val id: String,
    val code: String?,
    val description: String?,
    val documents: List<OpenDocumentData>
)
