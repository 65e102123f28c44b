/*
 * Reads the cursor column at the given index as a nullable String.
 */
package gr.dorbeno.sfa.data.db

import android.database.Cursor

internal object SuspendCursorImplOptUUIDClosure2 : (Cursor, Int) -> String? {
    override operator fun invoke(cursor: Cursor, index: Int): String? = cursor.getString(index)
}
