/*
 * Reads a cursor column by index as a Short, with the same body as
 * SuspendCursorImplOptShortClosure2.
 */
package gr.dorbeno.sfa.data.db

import android.database.Cursor

internal object SuspendCursorImplOptShortClosure4 : (Cursor, Int) -> Short {
    override operator fun invoke(cursor: Cursor, index: Int): Short = cursor.getShort(index)
}
