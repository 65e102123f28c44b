package gr.dorbeno.sfa.data.repos

import kotlinx.coroutines.CoroutineScope

/**
 * The candidate must contain '/'; otherwise lastIndexOf returns -1 and substring throws.
 */
internal class AppRepositoryGetConfigurationFilePathAssetFilesClosure(private val repository: AppRepository, private val candidate: String) {

    // Lists the asset files in the candidate's parent directory
    suspend operator fun CoroutineScope.invoke(): Array<out String>? = with(candidate) { repository.app.assets.list(substring(0, lastIndexOf('/'))) }
}
