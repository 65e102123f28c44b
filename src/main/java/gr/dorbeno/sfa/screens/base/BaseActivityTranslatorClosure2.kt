/*
 * Provider function that returns the Localization object as the translator on every call.
 */
package gr.dorbeno.sfa.screens.base

import gr.dorbeno.sfa.modules.translations.Localization

/**
 * Translator provider.
 */
internal object BaseActivityTranslatorClosure2 : () -> Localization {
    override fun invoke(): Localization {
        return Localization
    }
}
