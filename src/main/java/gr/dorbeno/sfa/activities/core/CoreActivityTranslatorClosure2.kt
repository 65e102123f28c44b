/*
 * Singleton function object whose every invocation returns the Localization object.
 */
package gr.dorbeno.sfa.activities.core

import gr.dorbeno.sfa.modules.translations.Localization

internal object CoreActivityTranslatorClosure2 : () -> Localization {
    override fun invoke(): Localization = Localization
}
