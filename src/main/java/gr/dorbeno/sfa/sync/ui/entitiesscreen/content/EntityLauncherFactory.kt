/*
 * Maps an entity name to the launcher that opens it and creates a new launcher on every call.
 */
package gr.dorbeno.sfa.sync.ui.entitiesscreen.content

class EntityLauncherFactory {

    companion object {
        /**
         * Returns null for names with no launcher.
         */
        fun getEntityLauncher(name:String): EntityLauncher? {
            // Names must match exactly, case included. ActivityResults, ContactAnswers and any
            // other name give null, so callers must handle entries that cannot be opened.
            return when (name) {
                "CustomerWithContact" -> CustomerWithContactLauncher()
                "Documents" -> DocumentLauncher()
                "FinDocuments" -> FinDocumentLauncher()
                "Contacts" -> ContactLauncher()
                "Activities" -> ActivityLauncher()
                "OtherItems" -> OtherItemLauncher()
                else -> null
            }
        }
    }
}
