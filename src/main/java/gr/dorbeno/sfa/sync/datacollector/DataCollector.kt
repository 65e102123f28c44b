package gr.dorbeno.sfa.sync.datacollector

import gr.dorbeno.sfa.SFA
import gr.dorbeno.sfa.db.MainDBHelper
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.db.cursor.CursorUtils
import gr.dorbeno.sfa.db.utils.RecordStatus
import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.sync.schema.SchemaTableNode
import gr.dorbeno.sfa.utils.errors.ErrorReporter
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import android.database.sqlite.SQLiteDatabase

class DataCollector(private val tableName: String) {
    private val dependencies: MutableList<DataDependency> = mutableListOf()

    /**
     * Only this constructor builds dependencies; the primary one collects rows of the table alone.
     */
    constructor(entity: SchemaTableNode) : this(entity.tableName) {
        dependencies.addAll(getDependencies(entity.tableName, entity.childEntities))
    }

    /**
     * Get all child dependencies for table
     *
     * @param dbTableName parent table name
     * @param children child schema nodes
     * @return array of data dependencies
     */
    private fun getDependencies(dbTableName: String,
                                children: List<SchemaTableNode>): List<DataDependency> {

        return children.map { entity ->
            val dependency = DataDependency(entity.tableName, entity.jsonFieldName)
            dependency.setCreateQueryCallback(object : DataDependency.CreateQueryCallback {
                override fun createJoinQuery(parentData: CursorRow): String {
                    // Joins child to parent on the configured fields and filters by the parent
                    // row's value, with single quotes doubled to keep it inside the SQL literal. A
                    // null foreignField reads the column named by an empty string.
                    return "select child_table.* from ${entity.tableName} child_table " +
                            "inner join $dbTableName parent_table on child_table.${entity.ownField}=parent_table.${entity.foreignField} " +
                            "where parent_table.${entity.foreignField}='${parentData.getString(entity.foreignField ?: "")?.replace("'", "''")}'"
                }
            })
            // Recurses into the child's own children, so the dependency tree mirrors the schema
            // tree to any depth.
            dependency.dependencies.addAll(getDependencies(entity.tableName, entity.childEntities))
            dependency
        }
    }

    fun collectNewData(filter: DataFilter?): JSONArray? {
        return collectData(true, filter)
    }

    fun collectModifiedData(filter: DataFilter?): JSONArray? {
        return collectData(false, filter)
    }

    /**
     * New data means RecordStatus NEW or OFFLINE_FINAL; modified data means exactly MODIFIED.
     * Filter text is appended as returned, so it must start with its own connector such as " and
     * ".
     */
    private fun collectData(isNew: Boolean, filter: DataFilter?): JSONArray? {
        val query: StringBuilder = StringBuilder("select * from ")
        query.append(tableName)
        query.append(" where ")

        if (isNew) { // new data
            query.append("RecordStatus").append(" in (")
                .append(RecordStatus.NEW.value)
                .append(",")
                .append(RecordStatus.OFFLINE_FINAL.value)
                .append(")")
        } else { // modified data
            query.append("RecordStatus").append(" = ")
                .append(RecordStatus.MODIFIED.value)
        }

        if (filter != null) {
            query.append(filter.getFilterForRecord())
            query.append(filter.getFilterForTable(tableName))
        }

        return createJSONData(query.toString())
    }

    @JvmOverloads
    fun collectDataForSpecificItem(filterColumnName: String,
                                   filterColumnValue: String,
                                   orderBy: String? = null): JSONObject? {
        // single quotes are doubled so the value stays inside the SQL string literal
        var query = "select * from $tableName where $filterColumnName='${filterColumnValue.replace("'", "''")}'"

        // Blank or whitespace-only orderBy adds no clause; otherwise the untrimmed value is
        // appended.
        orderBy?.trim { it <= ' ' }?.let {
            if (it != "") query += " order by $orderBy"
        }
        return try {
            createJSONData(query)?.let {
                // Returns a record only when exactly one row matches; zero or several rows give
                // null.
                if (it.length() == 1) it.getJSONObject(0) else null
            }
        } catch (ex: Exception) {
            null
        }
    }

    /**
     * Fetched data from database and convert them to JSON as Web API requires
     *
     * @param rootQuery SQL query for database table
     * @return JSON compatible array of data
     */
    private fun createJSONData(rootQuery: String): JSONArray? {
        try {
            // Helper and database are closed when the block ends, so dependent rows must be
            // fetched inside it, before the array is returned.
            MainDBHelper(SFA.context).use { helper ->
                helper.readableDatabase.use { db ->

                    val rows: MutableList<CursorRow> = mutableListOf()

                    // All rows are copied out first so the cursor is closed before the per-row
                    // dependency queries run on the same database.
                    db.rawQuery(rootQuery, null).use { cursor ->
                        if (cursor != null && cursor.moveToFirst()) {
                            do {
                                rows.add(CursorUtils.getRow(cursor))
                            } while (cursor.moveToNext())
                        }
                    }

                    /* create json array */
                    return JSONArray().apply {
                        rows.forEach { row ->
                            /* get main table row as json object */
                            val jsonRecord: JSONObject = row.jsonObject

                            /* add in that json object all depended entities as json arrays */
                            dependencies.forEach { dependency ->
                                jsonRecord.put(dependency.jsonField, getDependedEntities(db, dependency, row))
                            }
                            put(jsonRecord)
                        }
                    }

                }
            }
        } catch (e: Throwable) {
            ErrorReporter.reportError(
                    Throwable(
                            Localization.translate(
                                    "Δεν ήταν δυνατή η φόρτωση δεδομένων για %s",
                                    tableName
                            )
                    )
            )
            e.printStackTrace()
            return null
        }
    }

    /**
     * @param db           Database from which will fetch related data
     * @param dependency   data dependency descriptor
     * @param parentData   data for parent item
     * @return JSONArray with JSONObjects that describe related records of parent
     */
    @Throws(JSONException::class)
    private fun getDependedEntities(db: SQLiteDatabase, dependency: DataDependency, parentData: CursorRow): JSONArray {
        // Each parent row runs one query per dependency, recursively; N parent rows with D
        // dependencies issue N×D queries at each level.
        db.rawQuery(dependency.getQuery(parentData), null).use { cursor ->
            val rows: MutableList<CursorRow> = mutableListOf()
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    rows.add(CursorUtils.getRow(cursor))
                } while (cursor.moveToNext())
            }
            return JSONArray().apply {
                rows.forEach { row ->
                    /* get main table row as json object */
                    val jsonRecord = row.jsonObject
                    /* add in that json object all depended entities as json arrays */
                    dependency.dependencies.forEach { subDependency ->
                        jsonRecord.put(subDependency.jsonField, getDependedEntities(db, subDependency, row))
                    }
                    put(jsonRecord)
                }
            }
        }
    }
}
