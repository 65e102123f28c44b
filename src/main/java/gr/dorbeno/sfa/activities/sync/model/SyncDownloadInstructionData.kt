/*
 * Holds a download instruction's id and name, with an entity list that defaults to empty.
 */
package gr.dorbeno.sfa.activities.sync.model

data class SyncDownloadInstructionData(val id: String, val name: String, val entities: List<String> = emptyList()) {

}
