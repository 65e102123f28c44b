package gr.dorbeno.sfa.modules.appointments

import gr.dorbeno.sfa.modules.translations.Localization

/**
 * Lazy provider of the localization instance.
 */
internal object AppointmentModuleTranslatorClosure2 : () -> Localization {
    /**
     * Always returns the same Localization object; nothing is created per call.
     */
    override fun invoke(): Localization = Localization
}
