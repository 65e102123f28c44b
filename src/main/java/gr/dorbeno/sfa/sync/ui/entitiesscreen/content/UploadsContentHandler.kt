/*
 * Returns the entities that the uploader reports as pending, after passing each one to the
 * processor for its entity name, under a translated title.
 */
package gr.dorbeno.sfa.sync.ui.entitiesscreen.content

import gr.dorbeno.sfa.data.repos.entities.DataEntity

import android.content.Context
import gr.dorbeno.sfa.app.SFAApplication
import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.sync.SyncUploader

internal class UploadsContentHandler : EntitiesContentHandler {

    override fun getTitle(context: Context): String = Localization.translate("Δεδομένα προς αποστολή")

    override fun getAllEntities(context: Context): ArrayList<DataEntity> {
        // Entities whose name has no processor are returned as they are.
        return SyncUploader.getPendingEntities(context, SFAApplication.dm).also { items ->
            items.forEach {
                DataEntityProcessorFactory.getProcessor(it.name)?.processEntity(context, it)
            }
        }
    }
}
