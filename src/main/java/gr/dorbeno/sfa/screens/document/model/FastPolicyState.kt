/*
 * Screen states for the policy list; each subclass fills the shared base fields, so callers can
 * read listItems, offer or error without checking the type.
 */
package gr.dorbeno.sfa.screens.document.model

import gr.dorbeno.sfa.modules.translations.Localization

sealed class FastPolicyState constructor(
    val listItems: List<FastPolicy> = emptyList(),
    val offer: String? = null,
    val error: String? = null
) {

    data class View(
        val items: List<FastPolicy>,
        val infoText: String?
    ) : FastPolicyState(listItems = items, offer = infoText)

    /**
     * The base error field holds the translated text, while message keeps the untranslated input.
     */
    data class Error(val message: String) : FastPolicyState(
        error = Localization.translate(message)
    )

    object Init : FastPolicyState()
}
