/*
 * Names a download entity with its page size and per-profile flag.
 */
package gr.dorbeno.sfa.service.sync.download

data class DownloadEntityData(val name: String, val pageSize: Int, val perProfile: Boolean)
