/*
 * Lets callers obtain the Localization object by invoking this no-argument provider.
 */
package gr.dorbeno.sfa.service.documents.cancel

import gr.dorbeno.sfa.modules.translations.Localization

internal object DocumentCancellationWorkerTranslatorProvider : () -> Localization {

    override fun invoke(): Localization = Localization
}
