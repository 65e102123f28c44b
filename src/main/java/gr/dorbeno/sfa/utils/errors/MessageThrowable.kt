package gr.dorbeno.sfa.utils.errors

import gr.dorbeno.sfa.modules.translations.Localization

/**
 * The message is translated with args before reaching Throwable, so message holds the localized
 * text.
 */
class MessageThrowable @JvmOverloads constructor(message: String, vararg args: String, cause: Throwable? = null, val isWarning: Boolean = false) :
    Throwable(Localization.translate(message, *args), cause)
