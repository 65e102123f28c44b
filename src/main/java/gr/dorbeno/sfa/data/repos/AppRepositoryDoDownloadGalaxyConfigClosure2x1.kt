package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.db.Database

/**
 * Runs the given block against the database.
 */
internal class AppRepositoryDoDownloadGalaxyConfigClosure2x1(
    private val execBlock: suspend Database.() -> Unit
) : suspend (Database) -> Unit {
    /**
     * The block runs with the database as its receiver, and any exception it throws propagates to
     * the caller.
     */
    override suspend fun invoke(database: Database) {
        execBlock(database)
    }
}
