package gr.dorbeno.sfa.questionnaires

import gr.dorbeno.sfa.modules.translations.Localization

/**
 * Translator provider returning the Localization instance.
 */
internal object QuestionnaireManagerTranslatorClosure2 : (() -> Localization) {
    /**
     * Always returns the single Localization object, not a new instance.
     */
    override fun invoke(): Localization {
        return Localization
    }
}
