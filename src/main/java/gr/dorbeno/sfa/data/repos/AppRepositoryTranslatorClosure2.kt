/*
 * A stateless singleton function that, each time it is called, returns the Localization object
 * itself.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.modules.translations.Localization

internal object AppRepositoryTranslatorClosure2 : () -> Localization {
    override fun invoke(): Localization {
        return Localization
    }
}
