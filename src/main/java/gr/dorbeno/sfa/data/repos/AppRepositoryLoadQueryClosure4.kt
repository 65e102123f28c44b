/*
 * Returns the string value of column i at the cursor's current row.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.db.SuspendCursor

internal class AppRepositoryLoadQueryClosure4 : suspend (SuspendCursor, Int) -> String {

    override suspend fun invoke(cursor: SuspendCursor, i: Int): String = cursor.getString(i)
}
