/*
 * Supplies the "sync" folder under the app's files directory as a new File on each call, without
 * creating it.
 */
package gr.dorbeno.sfa.data.repos

import android.app.Application
import java.io.File

internal fun syncFolderProvider(app: Application): () -> File {
    return {
        File(app.filesDir, "sync")
    }
}
