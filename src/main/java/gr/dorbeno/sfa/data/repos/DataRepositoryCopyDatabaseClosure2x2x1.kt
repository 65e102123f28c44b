/*
 * Supplies the message announcing that copying the new database has finished.
 */
package gr.dorbeno.sfa.data.repos

internal object DataRepositoryCopyDatabaseClosure2x2x1 : () -> String {
    override fun invoke(): String = "New database has been copied to device!"
}
