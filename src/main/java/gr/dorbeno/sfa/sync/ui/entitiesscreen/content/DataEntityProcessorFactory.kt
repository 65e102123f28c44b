/*
 * Maps an entity type name to the DataEntityProcessor that fills in entities of that type, and
 * builds a new processor on each call.
 */
package gr.dorbeno.sfa.sync.ui.entitiesscreen.content

class DataEntityProcessorFactory {
    companion object {
        fun getProcessor(entityName: String): DataEntityProcessor? {
            // Names must match exactly, including case. Any name not listed here returns null, so
            // callers must handle types that have no processor.
            when(entityName) {
                "CustomerWithContact" -> {
                    return CustomerWithContactEntityProcessor()
                }
                "Documents" -> {
                    return DocumentEntityProcessor()
                }
                "FinDocuments" -> {
                    return FinDocumentProcessor()
                }
                "Contacts" -> {
                    return ContactEntityProcessor()
                }
                "Activities" -> {
                    return ActivityEntityProcessor()
                }
                "ActivityResults" -> {
                    return ActivityResultProcessor()
                }
                "OtherItems" -> {
                    return OtherItemProcessor()
                }
                "ContactAnswers" -> {
                    return ContactAnswerProcessor()
                }
                else -> return null
            }
        }
    }
}
