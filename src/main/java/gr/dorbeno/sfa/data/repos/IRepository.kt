/*
 * Declares repository operations for reading settings, toggling them, logging errors as string
 * maps, and disposal.
 */
package gr.dorbeno.sfa.data.repos

interface IRepository {
  suspend fun getSnackbarDuration(): String?

  fun toggleSetting(setting: String): Boolean
  suspend fun logError(error: Throwable, message: String? = null, thrDepth: Int = 5): Map<String, String>
  fun dispose()
}
