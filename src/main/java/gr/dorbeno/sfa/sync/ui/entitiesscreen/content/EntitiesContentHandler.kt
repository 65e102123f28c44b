/*
 * Sets the contract for filling the entities screen, which is a list of entities and a title,
 * which may be null. It also holds a top-level helper that turns an entity name into a translated
 * type label.
 */
package gr.dorbeno.sfa.sync.ui.entitiesscreen.content

import gr.dorbeno.sfa.data.repos.entities.DataEntity

import android.content.Context

import gr.dorbeno.sfa.modules.translations.Localization

interface EntitiesContentHandler {
    fun getAllEntities(context: Context):ArrayList<DataEntity>
    fun getTitle(context: Context):String?
}

/**
 * Each known name maps to a fixed Unicode-escaped label passed through Localization.translate, and
 * unknown names give null. ActivityResults and ContactAnswers get labels here but have no launcher
 * in EntityLauncherFactory.
 */
fun getEntityType(entityName:String):String?{
    return when(entityName){
        "CustomerWithContact" -> Localization.translate("\u03a0\u0395\u039b\u0391\u03a4\u0397\u03a3")
        "Documents" -> Localization.translate("\u03a0\u0391\u03a1\u0391\u03a3\u03a4\u0391\u03a4\u0399\u039a\u039f")
        "FinDocuments" -> Localization.translate("\u0395\u0399\u03a3\u03a0\u03a1\u0391\u039e\u0397")
        "Contacts" -> Localization.translate("\u0395\u03a0\u0391\u03a6\u0397")
        "Activities" -> Localization.translate("\u0394\u03a1\u0391\u03a3\u03a4\u0397\u03a1\u0399\u039f\u03a4\u0397\u03a4\u0391")
        "ActivityResults" -> Localization.translate("\u0391\u03a0\u039f\u03a4\u0395\u039b\u0395\u03a3\u039c\u0391 \u0394\u03a1\u0391\u03a3\u03a4\u0397\u03a1\u0399\u039f\u03a4\u0397\u03a4\u0391\u03a3")
        "OtherItems" -> Localization.translate("\u039d\u0395\u039f \u0395\u0399\u0394\u039f\u03a3 \u0391\u039d\u03a4\u0391\u0393\u03a9\u039d\u0399\u03a3\u039c\u039f\u03a5")
        "ContactAnswers" -> Localization.translate("\u0391\u03a0\u0391\u039d\u03a4\u0397\u03a3\u0397 \u0395\u03a0\u0391\u03a6\u0397\u03a3")
        else -> null
    }
}
