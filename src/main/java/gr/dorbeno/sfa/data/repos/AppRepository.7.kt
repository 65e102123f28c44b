package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.app.IDispatchers
import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.db.DBManager
import gr.dorbeno.sfa.data.db.TableInfo
import gr.dorbeno.sfa.data.db.TableNodeInfo

abstract class AppRepository internal constructor(
    private val dbm: DBManager,
    private val dispatchers: IDispatchers
) {

    suspend fun fetchRelatedDocuments(id: String): Result<Unit> = runCatching {
        val response = galaxyRequest { token, device ->
            getService().getRelatedDocuments(token, device, id)
        }
        // An unsuccessful response throws before the table is touched, so the old rows stay in
        // place.
        if (!response.isSuccessful) {
            throw Throwable("${response.code()} : ${response.message()}", getError(response))
        }

        // The table is cleared and refilled on one connection, so a failed insert leaves it
        // holding only the rows inserted before the failure.
        dbm.openConnection().getOrThrow().use { db ->
            db.exec("DELETE FROM RelatedDocuments").getOrThrow()
            // doubles single quotes so the value stays inside its SQL literal
            fun sqlText(value: Any?) = value.toString().replace("'", "''")
            response.body()!!.forEach { relatedDocument ->
                val fileNameA = relatedDocument.fileName.substringAfterLast("/")
                val query =
                    "insert into RelatedDocuments (RelatedDocumentId,Description,FileName,User,Uri,Date,Size)  VALUES ('${sqlText(relatedDocument.fileId)}' , '${sqlText(relatedDocument.fileDescription)}', '${sqlText(fileNameA)}', '${sqlText(relatedDocument.user)}' ,'${sqlText(relatedDocument.uri)}', '${sqlText(relatedDocument.date)}', '${sqlText(relatedDocument.size)}' )"
                db.exec(query).getOrThrow()
            }
            Result.success<Unit>()
        }
    }

    suspend fun loadTableSchema(table: String): Result<TableNodeInfo> = runCatching {
        val ctFiles = listConfigurationFiles("anew/schema").getOrThrow()
                .filter { it -> it.endsWith(".tbl") }
        val tables = arrayListOf<TableInfo>()
        ctFiles.forEach { fileName ->
            //foreach file
            val filePRef = "anew/schema/" + fileName
            // Any unreadable schema file aborts the whole load, even when it is not the requested
            // table.
            val tableDef = loadConfigurationFileToObject<TableInfo>(filePRef).getOrThrow()
            tables.add( tableDef )
        }

        // The name match ignores case, and the first matching file wins if two define the same
        // table.
        val foundTable = tables.firstOrNull { it ->
            it.name.equals(table, ignoreCase = true)
        } ?: throw Throwable(getString( "ο πίνακας %s δεν βρέθηκε", table))

        val rootNode = TableNodeInfo(foundTable)
        // The root node is expanded through foreign keys using every loaded table, not just the
        // requested one.
        updateNodeFromForeignKeys(rootNode, tables)

        Result.success( rootNode )
    }

    suspend fun execute(query: String, args: Array<Any?>): Result<Unit> {
        return dbm.runInConnection { db ->
            db.exec(query, args)
        }
    }

    suspend fun loadSingleLineQuery(query: String): Result<Map<String, String>> {
        return dbm.runInConnection { db ->
            db.loadSingleLine(query)
        }
    }

    /**
     * With onNewConnection true, the query runs on a separate connection instead of the shared
     * one.
     */
    suspend fun loadQuery(query: String, onNewConnection: Boolean = false): Result<List<Map<String, String>>> {
        return dbm.runInConnection(onNewConnection = onNewConnection) {
            loadQueryData(it, query) { cursor, index -> cursor.getString(index) }
        }
    }

    suspend fun loadRawQuery(query: String, onNewConnection: Boolean = false): Result<List<Map<String, Any>>> {
        return dbm.runInConnection(onNewConnection = onNewConnection) {
            // Values keep their cursor type here, unlike loadQuery, which reads every column as a
            // string.
            loadQueryData(it, query) { cursor, index -> cursor.getValue(index) }
        }
    }
}
