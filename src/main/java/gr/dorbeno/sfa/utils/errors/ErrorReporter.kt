/*
 * Turns errors and plain messages into local broadcasts for receivers inside the app. reportError
 * chooses the text. If the exception's message looks like a server status line, it takes the first
 * line of the cause's message. Otherwise analyzeError gathers the error's stack trace plus up to
 * five causes and passes them to a background task for storage. The text, or "Unknown error" when
 * it is empty, is broadcast unless silent is set. showMessage instead sends a message body with
 * ERROR_IGNORE set to false.
 */
package gr.dorbeno.sfa.utils.errors

import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import gr.dorbeno.sfa.SFA
import gr.dorbeno.sfa.utils.stackTraceString

import java.util.Calendar

import kotlinx.coroutines.runBlocking

open class ErrorReporter {


    /**
     * Throwable that carries only a message; toString returns the bare text, so no class name is
     * shown.
     */
    class MessageException(private val mMessage: String?) : Throwable(mMessage) {
        override fun toString(): String {
            return mMessage ?: ""
        }
    }

    companion object {

        const val ERROR_REPORT_LOCAL_INTENT = "ERROR_REPORT_LOCAL_INTENT"
        const val ERROR_MESSAGE_EXTRA = "ERROR_MESSAGE_EXTRA"
        const val ERROR_IGNORE = "ERROR_IGNORE"

        const val MESSAGE_BODY = "MESSAGE_BODY"

        /**
         * Matches three digits, then space, colon, space and any text, for example "500 :
         * failure".
         */
        private val REGEX_SERVER_ERROR = Regex("^\\d{3} : .*\$")

        @JvmStatic
        fun showMessage(message: String?) {
            val errorReporterIntent = Intent(ERROR_REPORT_LOCAL_INTENT)
            errorReporterIntent.putExtra(ERROR_IGNORE, false)
            errorReporterIntent.putExtra(MESSAGE_BODY, message)
            LocalBroadcastManager.getInstance(SFA.context).sendBroadcast(errorReporterIntent)
        }

        @JvmStatic
        fun reportError(errorMessage: String?) {
            reportError(MessageException(errorMessage))
        }

        @JvmStatic
        @JvmOverloads
        fun reportError(ex: Throwable, ignorePreviousErrors: Boolean = false, silent: Boolean = false) {
            // For "500 : failure" whose cause message is "Exception : Timeout\nat ...", the result
            // is "Timeout". With no cause the result is an empty string, and nothing is logged.
            val result: String? = if (ex.message != null && REGEX_SERVER_ERROR.matches(ex.message.orEmpty())) {
                ex.cause?.message?.let {
                    val lineEnd = it.indexOf("\n")
                    (if (lineEnd == -1) it else it.substring(0, lineEnd)).replace("Exception :", "").trim { c -> c <= ' ' }
                }.orEmpty()
            } else {
                analyzeError(ex)
            }

            // Empty text becomes null so that the broadcast falls back to "Unknown error". Any
            // logging done in analyzeError has already happened, even when silent is set.
            val errorString = if (result == "") null else result
            if (!silent) {
                val errorReporterIntent = Intent(ERROR_REPORT_LOCAL_INTENT)
                errorReporterIntent.putExtra(ERROR_MESSAGE_EXTRA, errorString ?: "Unknown error")
                errorReporterIntent.putExtra(ERROR_IGNORE, ignorePreviousErrors)
                LocalBroadcastManager.getInstance(SFA.context).sendBroadcast(errorReporterIntent)
            }
        }

        internal suspend fun resolveError(error: Throwable?, depth: Int = 0): String {
            // The depth cap means at most five causes are appended, and the recursion also stops
            // where the cause chain ends.
            if (error == null || depth == 5) return ""

            return buildString {
                append(error.message).append('\n')
                append(error.stackTraceString()).append('\n')
                append(resolveError(error.cause, depth + 1))
            }
        }

        /**
         * Log and report error and stack trace
         *
         * @param error Throwable object that was caught
         */
        private fun analyzeError(error: Throwable): String = runBlocking {

            val errorMessage = listOfNotNull(error.message).joinToString("\r\n").ifBlank { "UNKNOWN ERROR" }

            val childError = resolveError(error.cause)

            var errorStackTrace = error.stackTraceString() + "\n" + childError

            writeToDB(errorMessage, errorStackTrace, Calendar.getInstance().time.time.toString())

            return@runBlocking errorMessage
        }

        internal fun writeToDB(message: String, stackTrace: String, timestamp: String) {
            val exLog = ExceptionLog()
            exLog.message = message
            exLog.stackTrace = stackTrace
            exLog.timestamp = timestamp
            logException(exLog)
        }

        @JvmStatic
        private fun logException(exLog: ExceptionLog) {
            ErrorLoggingTask()
                    .execute(exLog)
        }
    }
}
