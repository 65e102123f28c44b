/*
 * Maps a device mapping to its mapped activity type id, in the shape that joinToString transforms
 * take.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.api.entities.ActivityTypesDeviceMapping

internal object AppRepositoryDoDownloadGalaxyConfigExecBlockDefaultActivitiesClosure2x1x2 : (ActivityTypesDeviceMapping) -> CharSequence {
    override fun invoke(it: ActivityTypesDeviceMapping): CharSequence = it.mappedActivityTypeId
}
