/*
 * Pairs a download profile's UUID identifier with its name.
 */
package gr.dorbeno.sfa.service.sync.download

import java.util.UUID

data class DownloadProfileData(val id: UUID, val name: String)
