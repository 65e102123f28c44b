/*
 * Closes the connection held in the shared atomic reference, if any; when it holds null, nothing
 * is closed and null is returned.
 */
package gr.dorbeno.sfa.data.db

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

internal class DBManagerImplRunInConnectionClosure2(private val db: AtomicReference<Database?>) : suspend (CoroutineScope) -> Unit? {

    override suspend fun invoke(scope: CoroutineScope): Unit? {
        return db.get()?.close()
    }
}
