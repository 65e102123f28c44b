/*
 * Marks matching rows as submitted: table and key are written into the SQL text, while id is bound
 * to the placeholder.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.db.Database
import gr.dorbeno.sfa.db.utils.RecordStatus

private class SetSubmittedStatement(
    private val table: String,
    private val key: String,
    private val id: String
) {
    suspend fun execute(database: Database) =
        database.exec("UPDATE $table SET RecordStatus = ${RecordStatus.SUBMITTED.value} WHERE $key = ?", id)
}
