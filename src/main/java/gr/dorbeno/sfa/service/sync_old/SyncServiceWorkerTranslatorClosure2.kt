/*
 * Function object that always returns the shared Localization object.
 */
package gr.dorbeno.sfa.service.sync_old

import gr.dorbeno.sfa.modules.translations.Localization

internal object SyncServiceWorkerTranslatorClosure2 : () -> Localization {

    override fun invoke(): Localization = Localization
}
