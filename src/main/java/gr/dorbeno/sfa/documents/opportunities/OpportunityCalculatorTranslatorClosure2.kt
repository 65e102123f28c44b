/*
 * Exposes the Localization object through a no-argument function type, so callers can take it as a
 * supplier.
 */
package gr.dorbeno.sfa.documents.opportunities

import gr.dorbeno.sfa.modules.translations.Localization

/**
 * Supplies the singleton [Localization] instance.
 */
internal object OpportunityCalculatorTranslatorClosure2: () -> Localization {
    override fun invoke() = Localization
}
