/*
 * Holds one sync progress row with its text, status, duration and any error.
 */
package gr.dorbeno.sfa.activities.sync.model

data class SyncProgress(val sectionId: String,
                        val entityId: String?,
                        val hasChildren: Boolean,
                        val expanded: Boolean,
                        val text: String,
                        val status: Status,
                        val duration: Long,
                        val error: Throwable?) {
    /**
     * A null entityId marks a section row; as a body property it is left out of equals.
     */
    val isSection = entityId == null

    enum class Status {
        NONE,
        WORKING,
        FINISHED,
        ERROR,
        RETRY
    }
}
