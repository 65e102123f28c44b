/*
 * Reads the value at column index i of the given cursor through getAny, as a suspend function.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.db.SuspendCursor

internal class AppRepositoryLoadRawQueryClosure2x1 : suspend (SuspendCursor, Int) -> Any? {

    override suspend fun invoke(cursor: SuspendCursor, i: Int): Any? {
        return cursor.getAny(i)
    }
}
