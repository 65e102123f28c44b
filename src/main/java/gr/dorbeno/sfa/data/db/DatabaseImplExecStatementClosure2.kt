package gr.dorbeno.sfa.data.db

import android.database.sqlite.SQLiteStatement
import kotlinx.coroutines.CoroutineScope

/**
 * Runs the captured statement's execute call inside a coroutine; an exception it throws is not
 * caught here.
 */
internal class DatabaseImplExecStatementClosure2(private val statement: SQLiteStatement) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        statement.execute()
    }
}
