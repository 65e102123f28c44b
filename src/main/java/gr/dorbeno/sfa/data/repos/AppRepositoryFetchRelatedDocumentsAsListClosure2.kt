/*
 * Produces a text naming the related document's file id, read at the moment it is invoked.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.api.entities.RelatedDocument

internal class AppRepositoryFetchRelatedDocumentsAsListClosure2(private val doc:RelatedDocument):()->String {

    override fun invoke(): String {
        return "FileID == ${doc.fileId}"
    }
}
