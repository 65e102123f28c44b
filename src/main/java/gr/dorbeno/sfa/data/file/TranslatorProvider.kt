/*
 * Supplies the Localization object as a zero-argument function value.
 */
package gr.dorbeno.sfa.data.file

import gr.dorbeno.sfa.modules.translations.Localization

internal object TranslatorProvider: () -> Localization {
    override fun invoke(): Localization {
        return Localization
    }
}
