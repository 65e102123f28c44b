/*
 * Supplies a fixed message announcing that the database copy has started.
 */
package gr.dorbeno.sfa.data.repos

internal object SettingsRepositoryImplCopyDatabaseClosure2x1 : () -> String {

    override fun invoke(): String {
        return "New database is being copied to device!"
    }
}
