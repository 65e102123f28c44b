/*
 * Reads the cursor column at the given index as a Long.
 */
package gr.dorbeno.sfa.data.db

import android.database.Cursor

internal object SuspendCursorImplOptLongClosure2 : (Cursor, Int) -> Long {
    override operator fun invoke(cursor: Cursor, index: Int): Long = cursor.getLong(index)
}
