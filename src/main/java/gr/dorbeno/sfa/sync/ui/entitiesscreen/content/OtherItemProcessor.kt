package gr.dorbeno.sfa.sync.ui.entitiesscreen.content

import gr.dorbeno.sfa.data.repos.entities.DataEntity

import android.content.Context
import gr.dorbeno.sfa.db.utils.SingleLineQueryResult

internal class OtherItemProcessor : DataEntityProcessor {
    /**
     * Fills the entity's description from OtherItems; a missing item leaves it empty rather than
     * null.
     */
    override fun processEntity(context: Context, entity: DataEntity) {
        // Quotes in the id are doubled so they cannot end the SQL literal
        val query = "SELECT Description FROM OtherItems WHERE OtherItemId = '${entity.id.replace("'", "''")}'"
        entity.description = SingleLineQueryResult().executeQuerySingleColumn(query) ?: ""
    }
}
