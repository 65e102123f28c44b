/*
 * Builds a failure message with the throwable's toString text only when invoked.
 */
package gr.dorbeno.sfa.data.db

internal class DBManagerImplRunInTransactionClosure2(private val t: Throwable) : Function0<String> {
    override fun invoke(): String {
        return "Transaction failed: $t"
    }
}
