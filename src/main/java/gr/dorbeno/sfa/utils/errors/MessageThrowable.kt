package gr.dorbeno.sfa.utils.errors

import gr.dorbeno.sfa.modules.translations.Localization

/**
 * The message is translated with args before reaching Throwable, so message holds the localized
 * text; a message the caller has already translated (translated = true) is kept as given.
 */
class MessageThrowable @JvmOverloads constructor(message: String, vararg args: String, cause: Throwable? = null, val isWarning: Boolean = false, translated: Boolean = false) :
    Throwable(if (translated) message else Localization.translate(message, *args), cause)
