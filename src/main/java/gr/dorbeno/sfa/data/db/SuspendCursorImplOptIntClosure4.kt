/*
 * Reads a cursor column by index as an Int, with the same body as SuspendCursorImplOptIntClosure2.
 */
package gr.dorbeno.sfa.data.db

import android.database.Cursor

internal object SuspendCursorImplOptIntClosure4 : (Cursor, Int) -> Int {
    override operator fun invoke(cursor: Cursor, index: Int): Int = cursor.getInt(index)
}
