package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.api.entities.LoginCredentials
import gr.dorbeno.sfa.utils.tryTimes
import kotlinx.coroutines.CoroutineScope

/**
 * Αποστολή κωδικού TFA στο API και επιστροφή JWT token ή λεπτομέρειες σφάλματος.
 *
 * @param userName το username που χρησιμοποιήθηκε στο login
 * @param password το password που χρησιμοποιήθηκε στο login
 * @param vCode ο κωδικός που εισήγαγε ο χρήστης (TFA)
 */
internal class LoginRepositoryTfaValidationClosure2(
  private val repository: LoginRepository,
  private val userName: String,
  private val password: String,
  private val vCode: String
) : suspend CoroutineScope.() -> Result<String> {
  override suspend fun invoke(scope: CoroutineScope): Result<String> {
    return try {
      // One attempt only, so a rejected code is not resent.
      val response = tryTimes(1) {
        // The fourth credential is always null here; the device id comes from prefs.
        repository.service.tfaValidate(
          LoginCredentials(
            userName,
            password,
            repository.prefs.deviceId,
            null,
            vCode
          )
        )
      }
      val jwt = response.string()
      // A blank body counts as failure, so callers never receive an empty token as success.
      if (jwt.isNotBlank()) Result.success(jwt) else Result.failure(Exception("Άδειο JWT από τον server"))
    } catch (e: Exception) {
      Result.failure(e)
    }
  }
}
