/*
 * Throwable carrying an integer message id and an optional parameters string, besides message and
 * cause.
 */
package gr.dorbeno.sfa.utils.errors

class ResThrowable(
    val messageId: Int,
    message: String? = null,
    cause: Throwable? = null,
    val messageParams: String? = null
) : Throwable(message, cause)
