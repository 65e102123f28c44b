/*
 * Contract for filling in a DataEntity's details, such as its description, from stored data.
 */
package gr.dorbeno.sfa.sync.ui.entitiesscreen.content

import gr.dorbeno.sfa.data.repos.entities.DataEntity

import android.content.Context

interface DataEntityProcessor {
    fun processEntity(context: Context, entity: DataEntity)
}
