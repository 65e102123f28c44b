package gr.dorbeno.sfa.data.db

import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.utils.tryIgnored
import kotlinx.coroutines.withContext

/**
 * Implementation of a Transaction. You should normally use this to access the db, since it runs
 * all queries in a transaction. The [commit] and [end] methods will consume the
 * object, so you will need to call [beginTransaction] again to create a new transaction
 * for another query. Ending it also ends its connection's use of a shared database (an import hands
 * back only its transaction).
 */
internal class TransactionImpl(internal val data: DatabaseImpl) : Transaction,
    Database by data {

    /**
     * Starts a separate transaction on the same database; this object is left as it is.
     */
    override suspend fun beginTransaction(): Result<Transaction> = data.beginTransaction()
    /**
     * Marks the work successful and ends it in one call, so the changes are kept; the object is
     * consumed.
     */
    override suspend fun commit(): Result<Unit> {
        return try {
            withContext(data.dispatcher) {
                data.db.setTransactionSuccessful()
                data.db.endTransaction()
                data.endUse()
            }
            Result.success()
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * Ends without marking success, so the work is rolled back unless setSuccessful was called
     * first.
     */
    override suspend fun end(): Result<Unit> {
        return try {
            withContext(data.dispatcher) {
                data.db.endTransaction()
                data.endUse()
            }
            Result.success()
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    override suspend fun setSuccessful(): Result<Unit> {
        return try {
            withContext(data.dispatcher) {
                data.db.setTransactionSuccessful()
            }
            Result.success()
        } catch (e: Throwable) {
            Result.failure(e)
        }

    }

    /**
     * Errors are swallowed here; calling this after commit or end may throw, and that is ignored.
     */
    override fun close() {
        tryIgnored {
            // Ending on a closed database would throw, so only an open one is ended.
            if (data.db.isOpen) {
                data.db.endTransaction()
            }
            data.endUse()
        }
    }
}
