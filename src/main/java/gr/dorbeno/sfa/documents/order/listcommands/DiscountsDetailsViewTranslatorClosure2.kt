package gr.dorbeno.sfa.documents.order.listcommands

import gr.dorbeno.sfa.modules.translations.Localization

/**
 * Supplies the localization used as translator.
 */
internal object DiscountsDetailsViewTranslatorClosure2 : () -> Localization {
    /**
     * Returns the Localization object itself rather than a new instance.
     */
    override fun invoke(): Localization = Localization
}
