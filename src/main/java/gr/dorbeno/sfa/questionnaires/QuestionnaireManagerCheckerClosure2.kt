package gr.dorbeno.sfa.questionnaires

import gr.dorbeno.sfa.documents.DocumentChecker

/**
 * Creates the document checker for the questionnaires.
 */
internal object QuestionnaireManagerCheckerClosure2 : (() -> DocumentChecker) {
    /**
     * Returns a fresh checker on each call; nothing is shared between calls.
     */
    override fun invoke(): DocumentChecker {
        return DocumentChecker()
    }
}
