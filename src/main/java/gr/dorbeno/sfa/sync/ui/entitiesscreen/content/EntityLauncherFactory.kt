package gr.dorbeno.sfa.sync.ui.entitiesscreen.content

class EntityLauncherFactory {

    companion object {
        /**
         * Returns null for names with no launcher, including FinDocuments, which appear in
         * getEntityType but have no entry here.
         */
        fun getEntityLauncher(name:String): EntityLauncher? {
            return when (name) {
                "CustomerWithContact" -> CustomerWithContactLauncher()
                "Documents" -> DocumentLauncher()
                "Contacts" -> ContactLauncher()
                "Activities" -> ActivityLauncher()
                "OtherItems" -> OtherItemLauncher()
                else -> null
            }
        }
    }
}
