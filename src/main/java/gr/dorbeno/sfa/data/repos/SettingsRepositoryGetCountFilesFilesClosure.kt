package gr.dorbeno.sfa.data.repos

import kotlinx.coroutines.CoroutineScope
import java.io.File

class SettingsRepositoryGetCountFilesFilesClosure(private val dir: File) {
    /**
     * listFiles() returns null when dir is not a readable directory, so that case counts as empty.
     */
    suspend operator fun invoke(scope: CoroutineScope) = dir.listFiles() ?: emptyArray()
}
