/*
 * Immutable value holding an upload entity's key, group, description and integer status.
 */
package gr.dorbeno.sfa.activities.sync.model

data class SyncUploadEntityData(
    val key: String,
    val groupId: String,
    val groupName: String,
    val description: String,
    val status: Int,
)
