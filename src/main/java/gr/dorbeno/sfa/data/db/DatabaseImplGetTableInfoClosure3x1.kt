package gr.dorbeno.sfa.data.db

import android.database.Cursor
import kotlinx.coroutines.CoroutineScope

/**
 * Moves the captured cursor to its first row, giving false when the cursor has no rows.
 */
internal class DatabaseImplGetTableInfoClosure3x1(private val cursor: Cursor) : suspend (CoroutineScope) -> Boolean {

    override suspend fun invoke(scope: CoroutineScope): Boolean {
        return cursor.moveToFirst()
    }
}
