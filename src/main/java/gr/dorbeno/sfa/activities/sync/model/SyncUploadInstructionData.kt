/*
 * Immutable upload instruction: entity, query, format and queries to run on success.
 */
package gr.dorbeno.sfa.activities.sync.model

/**
 * Only statusTable has a default (null), so every other field must be passed.
 */
data class SyncUploadInstructionData(
    val entity: String,
    val name: String,
    val query: String,
    val description: String,
    val key: String,
    val statusTable: String? = null,
    val format: SyncUploadInstructionFormatData,
    val onSuccessQueries: List<String>,
)
