/*
 * Declares the single operation each entity launcher supplies: opening the given entity from the
 * given activity.
 */
package gr.dorbeno.sfa.sync.ui.entitiesscreen.content

import gr.dorbeno.sfa.data.repos.entities.DataEntity

import androidx.appcompat.app.AppCompatActivity

interface EntityLauncher {
    fun launchEntity(activity: AppCompatActivity, entity:DataEntity)
}
