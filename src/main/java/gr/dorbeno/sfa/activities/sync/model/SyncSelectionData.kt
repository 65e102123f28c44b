/*
 * Selectable sync row; groupId, isGroup and status default to null, false and zero.
 */
package gr.dorbeno.sfa.activities.sync.model

data class SyncSelectionData(val id: String, val name: String, val groupId: String? = null, val isGroup: Boolean = false, val status: Int = 0) {

}
