/*
 * Holds one error's display-ready time, message and stack trace text.
 */
package gr.dorbeno.sfa.activities.errors.models

data class ErrorDetail(
    val time: String,
    val message: String,
    val stacktrace: String
)
