/*
 * Runs each query string from the list against the database, one after another, in list order.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.db.Database

internal class AppRepositoryExecuteQueriesClosure2(private val queries:List<String>) : suspend (Database) -> Unit {

    override suspend fun invoke(database: Database) {
        for (query in queries) {
            database.exec(query).getOrThrow
        }
    }

}
