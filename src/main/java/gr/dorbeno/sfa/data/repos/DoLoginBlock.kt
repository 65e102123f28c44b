/*
 * Sends the login request through tryTimes, reads any error body as a PostError, and turns the
 * HTTP result into a message, returning null on success. A successful login stores the credentials
 * and the REGISTERED status in prefs, then calls extractGalaxyToken and sendFirebaseKey. Statuses
 * 401, 403 and 404 can change the saved credentials or the device status before choosing a server
 * message or localized text. On 401 with errorCode "TFARequired", doLoginBlockTfaResponse is sent
 * as a second request. Any exception is turned into its message.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.api.entities.DeviceStatus
import gr.dorbeno.sfa.data.api.entities.PostError
import gr.dorbeno.sfa.utils.moshi
import gr.dorbeno.sfa.utils.tryTimes

// Body of the coroutine run by AppRepository.doLogin; returns null on success, otherwise an error message
internal suspend fun AppRepository.doLoginBlock(
        userName: String,
        password: String,
        reject3rdDeviceLogin: Boolean?,
        bearerAuth: String?
): String? {
    try {
        val response = tryTimes { doLoginBlockResponse(userName, password, reject3rdDeviceLogin, bearerAuth) }

        // Parsed error body; null when missing, unreadable or empty
        val errormessage = try {
            response.errorBody()?.string()
                    ?.let { errorStr ->
                        val emptyError = moshi.adapter(PostError::class.java).fromJson("{}")
                        moshi.adapter(PostError::class.java).fromJson(errorStr)
                                .takeIf { it != emptyError }
                    }
        } catch (ex: Exception) {
            // A body that cannot be read or parsed also gives null, so the status-code handling
            // below still runs.
            null
        }

        return when {
            response.isSuccessful -> {
                prefs.lastUser = userName
                prefs.lastPassword = password
                prefs.deviceRegistrationStatus = DeviceStatus.REGISTERED.value

                extractGalaxyToken(response)
                sendFirebaseKey()

                null // At this point, if everything gone write we return null error
            }
            response.code() == 401 -> {
                // The TFA prompt is returned only if the tfaSend request succeeds; otherwise
                // localized stays null.
                val localized = if (errormessage?.response?.errorCode == "TFARequired") {
                    val tfaProvided = tryTimes(1) { doLoginBlockTfaResponse(userName, password) }
                    if (tfaProvided.isSuccessful) {
                        getString("TFARequired")
                    } else null
                } else if (errormessage?.response?.errorCode == "TFARequired-WithAuthenticator") {
                    getString("TFARequired-WithAuthenticator")
                } else {
                    // Any other 401 clears the stored user and password before returning the
                    // wrong-credentials text.
                    prefs.lastUser = ""
                    prefs.lastPassword = ""
                    getString("Λάθος κωδικός ή όνομα χρήστη")
                }
                // A server message wins over localized text; for example, a TFARequired 401 with
                // no message whose tfaSend fails gives the unknown-error text.
                errormessage?.response?.message ?: localized
                    ?: getString("Άγνωστο λάθος κατά τη σύνδεση")
            }
            response.code() == 403 ->
                (errormessage?.response?.message ?: getString("Άγνωστο λάθος κατά τη σύνδεση")).apply {
                    // Only the message "Device is inactive", in any case, marks the device
                    // INACTIVE; apply leaves the returned text unchanged.
                    if (errormessage?.response?.message.equals("Device is inactive", true)) {
                        prefs.deviceRegistrationStatus = DeviceStatus.INACTIVE.value
                    }
                }
            response.code() == 404 ->
                if (errormessage?.response?.message.equals("Device not found", true)) {
                    prefs.deviceRegistrationStatus = DeviceStatus.UNREGISTERED.value
                    getString("Η συσκευή δε βρέθηκε.\\nΠαρακαλώ επικοινωνήστε με τον διαχειριστή σας")
                } else {
                    getString("Αδυναμία σύνδεσης με τον Server")
                }
            else -> errormessage?.response?.message
                ?: getString("Άγνωστο λάθος κατά τη σύνδεση")
        }
    } catch (ex: Exception) {
        // A failure in either request or in the prefs updates ends here, with generic text when
        // the exception has no message.
        return ex.message ?: getString("Άγνωστο λάθος κατά τη σύνδεση")
    }
}
