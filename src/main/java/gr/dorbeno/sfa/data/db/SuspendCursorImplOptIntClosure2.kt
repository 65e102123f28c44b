/*
 * Reads the cursor column at the given index as an Int.
 */
package gr.dorbeno.sfa.data.db

import android.database.Cursor

internal object SuspendCursorImplOptIntClosure2 : (Cursor, Int) -> Int {
    override operator fun invoke(cursor: Cursor, index: Int): Int = cursor.getInt(index)
}
