/*
 * Cleans up after a configuration download. It deletes every file ending in .zipped from the
 * configured directory, then removes localFile if it exists.
 */
package gr.dorbeno.sfa.data.repos

import java.io.File

internal class LoginRepositoryImplDownloadConfigurationVersionClosure3(
    private val repository: LoginRepositoryImpl,
    private val localFile: File,
) : () -> Unit {
    override fun invoke() {
        repository.fm.deleteFiles("^.+[.]zipped$", repository.prefs.configFileDirectory)
        if (localFile.exists()) {
            localFile.delete()
        }
    }
}
