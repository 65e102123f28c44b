/*
 * Exposes the shared Localization object as a no-argument function that returns it on every call.
 */
package gr.dorbeno.sfa.ui.views.numberpicker

import gr.dorbeno.sfa.modules.translations.Localization

internal object NumberPickerFragmentTranslatorClosure2 : () -> Localization {
    override fun invoke(): Localization {
        return Localization
    }
}
