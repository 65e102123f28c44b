/*
 * Immutable record of one rule entry, holding its ids, scenario, description, priority, rule order
 * and offer text.
 */
package gr.dorbeno.sfa.data.repos.entities

data class FastPolicyData(
        val id: String,
        val dscnID: String,
        val drulID: String,
        val scenario: String,
        val ruleDescription: String,
        val priority: Int,
        val ruleOrder: Int,
        val offerInfo: String
)
