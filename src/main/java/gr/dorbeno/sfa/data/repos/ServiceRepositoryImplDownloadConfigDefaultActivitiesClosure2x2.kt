/*
 * Stateless function returning the mapped activity type id of a device activity mapping.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.api.entities.ActivityTypesDeviceMapping

internal object ServiceRepositoryImplDownloadConfigDefaultActivitiesClosure2x2 : (ActivityTypesDeviceMapping) -> String {
    override fun invoke(it: ActivityTypesDeviceMapping): String = it.mappedActivityTypeId
}
