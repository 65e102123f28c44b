/*
 * Supplies the message announcing that copying the new database has started.
 */
package gr.dorbeno.sfa.data.repos

internal object DataRepositoryCopyDatabaseClosure2x1 : () -> String {
    override fun invoke(): String = "New database is being copied to device!"
}
