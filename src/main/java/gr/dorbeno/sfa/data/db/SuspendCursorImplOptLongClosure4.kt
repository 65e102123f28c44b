/*
 * Reads a cursor column by index as a Long, with the same body as
 * SuspendCursorImplOptLongClosure2.
 */
package gr.dorbeno.sfa.data.db

import android.database.Cursor

internal object SuspendCursorImplOptLongClosure4 : (Cursor, Int) -> Long {
    override operator fun invoke(cursor: Cursor, index: Int): Long = cursor.getLong(index)
}
