/*
 * Immutable holder of a client id, client secret and source code string.
 */
package gr.dorbeno.sfa.data.repos.entities

data class ISVData(
        val clientId: String,
        val clientSecret: String,
        val sourceCode: String
)
