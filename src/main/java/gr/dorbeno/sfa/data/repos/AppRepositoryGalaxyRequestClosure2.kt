/*
 * Sends a request with the saved token and device id, making up to three attempts when retry is
 * asked for. Code 600 or 504 replies with matching messages become errors with a localized text. A
 * 401 reply causes a fresh login with the stored credentials, then another round of attempts with
 * the new token. Otherwise a successful reply is passed to extractGalaxyToken. Any throwable,
 * including a missing token or a failed login, is turned into an error response by buildError
 * rather than thrown.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.utils.log.LogCat
import gr.dorbeno.sfa.utils.tryTimes
import kotlinx.coroutines.CoroutineScope
import retrofit2.Response

internal class AppRepositoryGalaxyRequestClosure2(private val repository: AppRepository, private val withRetry:Boolean, private val request:suspend (String, String) -> Response<*>) : suspend (CoroutineScope) -> Response<*> {

    override suspend fun invoke(scope: CoroutineScope):Response<*> {

        try {
            val deviceId = repository.prefs.deviceId
            var token = repository.prefs.galaxyToken
                    ?: throw IllegalArgumentException("No token has been saved")

            LogCat.log { "token is [hidden, ${token.length} chars]" }

            // Three attempts with retry, one without; the same count is used again after re-login.
            val nTimes = if(withRetry) 3 else 1
            var response = tryTimes(nTimes) { request(token, deviceId) }

            if(response.code() == 600 && response.message().contains("Connection reset"))
                throw Throwable(repository.getString("Η διαδικασία διακόπηκε"))

            if(response.code() == 504 && response.message().contains("Gateway Timeout"))
                throw Throwable(repository.getString("Η κλήση δεν απαντήθηκε στον αναμενόμενο χρόνο"))

            if (response.code() == 401) {
                // log in again with the stored credentials, then retry with the fresh token
                LogCat.log { "Tried 3 times but got unauthorized, logging in to retry" }
                val user = repository.prefs.lastUser
                val pass = repository.prefs.lastPassword
                val loginError = repository.doLogin(user, pass)
                if (loginError != null)
                    throw Throwable(repository.getString("Παρακαλώ κάντε επανεκκίνηση της εφαρμογής και συνδεθείτε πάλι"), Throwable(loginError))

                token = repository.prefs.galaxyToken
                        ?: throw IllegalArgumentException("No token has been saved")

                LogCat.log { "after login token is [hidden, ${token.length} chars]" }

                response = tryTimes(nTimes) { request(token, deviceId) }
            }
            else if(response.isSuccessful)
                repository.extractGalaxyToken(response)

            // A response from the re-login round is returned as is, and extractGalaxyToken is not
            // called on it.
            return response
        } catch (e: Throwable) {
            return repository.buildError<Any?>(e)
        }
    }
}
