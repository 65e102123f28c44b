/*
 * Reads a cursor column by index as a nullable String, with the same body as
 * SuspendCursorImplOptStringClosure2.
 */
package gr.dorbeno.sfa.data.db

import android.database.Cursor

internal object SuspendCursorImplOptStringClosure4 : (Cursor, Int) -> String? {
    override operator fun invoke(cursor: Cursor, index: Int): String? = cursor.getString(index)
}
