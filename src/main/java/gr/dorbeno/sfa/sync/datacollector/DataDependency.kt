package gr.dorbeno.sfa.sync.datacollector

import gr.dorbeno.sfa.db.cursor.CursorRow

/**
 * Descriptor for each dependency
 */
class DataDependency
constructor(val tableName: String,
            jsonField: String?)
{
    // A null or blank JSON field name falls back to the table name, so every dependency has a
    // non-empty key in the parent record.
    val jsonField: String = if (jsonField.isNullOrBlank()) tableName else jsonField
    val dependencies = mutableListOf<DataDependency>()
    private var mQueryCallback: CreateQueryCallback? = null

    fun setCreateQueryCallback(callback: CreateQueryCallback?) {
        mQueryCallback = callback
    }

    /**
     * Create query to get all related records to Parent (row param)
     *
     * @param parentData Record that from table get all related records
     * @return String with the query
     */
    fun getQuery(parentData: CursorRow): String? {
        // Returns null when no callback has been set; DataCollector always sets one before
        // querying.
        return mQueryCallback?.createJoinQuery(parentData)
    }

    interface CreateQueryCallback {
        fun createJoinQuery(parentData: CursorRow): String
    }
}
