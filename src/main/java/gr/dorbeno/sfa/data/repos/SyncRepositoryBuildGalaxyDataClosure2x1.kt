/*
 * Supplies, on demand, a text with the status value; a null status prints as null.
 */
package gr.dorbeno.sfa.data.repos

internal class SyncRepositoryBuildGalaxyDataClosure2x1(val status: Int?) : () -> String {
    override fun invoke() =
        "calculated status $status"
}
