/*
 * Defines a throwable type carrying an optional message and cause.
 */
package gr.dorbeno.sfa.utils.errors

/**
 * Extends Throwable directly rather than Exception, so catch (e: Exception) handlers do not
 * intercept it.
 */
class InfoThrowable(message: String? = null, cause: Throwable? = null) : Throwable(message, cause)
