/*
 * Builds a text line from mu2m, the ABFactorRatio entry parsed as a double and the raw entry. The
 * parsed value prints as null when the entry won't parse.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.utils.collections.opt

internal class ItemRepositoryLoadItemDataClosure2(
    private val mu2m: Boolean?,
    private val data: Map<String, String>
) : () -> String {
    override fun invoke(): String {
        return "$mu2m   ${data.opt<String>("ABFactorRatio")?.toDoubleOrNull()} ${
            data.opt<String>("ABFactorRatio")
        }"
    }
}
