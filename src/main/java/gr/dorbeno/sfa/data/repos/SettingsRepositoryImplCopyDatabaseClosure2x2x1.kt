/*
 * Supplies a fixed message announcing that the database copy has finished.
 */
package gr.dorbeno.sfa.data.repos

internal object SettingsRepositoryImplCopyDatabaseClosure2x2x1 : () -> String {

    override fun invoke(): String {
        return "New database has been copied to device!"
    }
}
