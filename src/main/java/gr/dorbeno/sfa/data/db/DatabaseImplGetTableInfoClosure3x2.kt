package gr.dorbeno.sfa.data.db

import android.database.Cursor
import kotlinx.coroutines.CoroutineScope

/**
 * Advances the captured cursor by one row and gives false once it has moved past the last row.
 */
internal class DatabaseImplGetTableInfoClosure3x2(private val cursor: Cursor) : suspend (CoroutineScope) -> Boolean {

    override suspend fun invoke(scope: CoroutineScope): Boolean {
        return cursor.moveToNext()
    }

}
