package gr.dorbeno.sfa.data.db

import gr.dorbeno.sfa.data.Result

/**
 * A Database view whose calls run inside an open transaction, finished through these methods.
 */
interface Transaction : Database {
    /** Commit the transaction */
    suspend fun commit(): Result<Unit>
    /** End the transaction */
    suspend fun end(): Result<Unit>
    /** Mark the transaction as successful */
    suspend fun setSuccessful(): Result<Unit>
}
