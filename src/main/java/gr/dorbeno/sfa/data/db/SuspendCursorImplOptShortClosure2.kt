/*
 * Reads the cursor column at the given index as a Short.
 */
package gr.dorbeno.sfa.data.db

import android.database.Cursor

internal object SuspendCursorImplOptShortClosure2 : (Cursor, Int) -> Short {
    override operator fun invoke(cursor: Cursor, index: Int): Short = cursor.getShort(index)
}
