/*
 * Takes no arguments and returns the Localization object itself on every call.
 */
package gr.dorbeno.sfa.documents.order

import gr.dorbeno.sfa.modules.translations.Localization

internal object OrderCheckerTranslatorClosure2 : Function0<Localization> {
    override fun invoke(): Localization {
        return Localization
    }
}
