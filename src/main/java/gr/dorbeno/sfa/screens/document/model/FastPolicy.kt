/*
 * Immutable record of one policy entry: identifiers, priority, order and two flags.
 */
package gr.dorbeno.sfa.screens.document.model

data class FastPolicy(
    val id: String,
    val scenario: String,
    val rule: String,
    val priority: Int,
    val order: Int,
    val viewing: Boolean,
    val apply: Boolean
)
