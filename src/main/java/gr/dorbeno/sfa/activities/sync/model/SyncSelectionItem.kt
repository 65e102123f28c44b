/*
 * Models each row of a sync selection list as a subclass of a sealed class. Each subclass passes
 * its own uid, name and style up to the shared id, title and style fields, so callers can read
 * those fields without checking the row kind.
 */
package gr.dorbeno.sfa.activities.sync.model

sealed class SyncSelectionItem(
    val id: String,
    val title: String,
    val style: BackgroundStyle
) {
    enum class BackgroundStyle { SINGLE, TOP, MIDDLE, BOTTOM }

    data class DownloadOption(
        val uid: String,
        val name: String,
        val selected: Boolean,
        val optionStyle: BackgroundStyle
    ) : SyncSelectionItem(uid, name, optionStyle)

    data class UploadGroup(
        val uid: String,
        val name: String,
        val expanded: Boolean,
        val optionStyle: BackgroundStyle
    ) : SyncSelectionItem(uid, name, optionStyle)

    /**
     * Unlike DownloadOption, both status and selected are nullable here.
     */
    data class UploadEntity(
        val uid: String,
        val name: String,
        val status: UploadStatus?,
        val selected: Boolean?,
        val optionStyle: BackgroundStyle
    ) : SyncSelectionItem(uid, name, optionStyle)

    enum class UploadStatus {
        NEW, MODIFIED, FINISHED;

        companion object {
            // Maps a stored status code to its status; unknown codes give null.
            fun fromValue(value: Int): UploadStatus? = when (value) {
                -1 -> NEW
                // Only -1, 1 and 2 match. For example, fromValue(1) gives MODIFIED and
                // fromValue(0) gives null.
                1 -> MODIFIED
                2 -> FINISHED
                else -> null
            }
        }
    }
}
