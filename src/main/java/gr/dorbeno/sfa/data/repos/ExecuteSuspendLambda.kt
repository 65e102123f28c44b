/*
 * Runs one query with its bound arguments against a given database.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.db.Database

private class ExecuteSuspendLambda(
    val query: String,
    val args: Array<Any?>,
) {
    suspend operator fun invoke(db: Database) = db.exec(query, *args)
}
