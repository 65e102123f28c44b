/*
 * Supplies the shared Localization object through a no-argument function value.
 */
package gr.dorbeno.sfa.activities.main.dialogs

import gr.dorbeno.sfa.modules.translations.Localization

internal object ChooseCompanyDialogTranslatorClosure2 : () -> Localization {
    override fun invoke(): Localization = Localization
}
