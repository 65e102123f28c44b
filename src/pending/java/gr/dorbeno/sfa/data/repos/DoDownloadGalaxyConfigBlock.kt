package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.db.DBInfo
import gr.dorbeno.sfa.data.db.Database

// Body of the coroutine run by AppRepository.doDownloadGalaxyConfig
internal suspend fun AppRepository.doDownloadGalaxyConfigBlock(db: Database?, dbInfo: DBInfo): Result<Unit> {
    return try {
        var tablesToRecreate: List<String> = emptyList()
        val response = galaxyRequest {
            service.downloadGalaxyConfigHeader()
        }
        if (!response.isSuccessful)
            throw Throwable("${response.code()} : ${response.message()}", getError(response))

        val galaxyConfigHeader = response.body()!!.first()
        val execBlock: suspend (Database) -> Unit = { database ->
            tablesToRecreate = createMissingTables(database, galaxyConfigHeader)
            checkTableColumns(database, galaxyConfigHeader)
            // create index in galaxy tables if missing
            galaxyConfigHeader.createIndexFields.forEach { cimi ->
                val existingIndexes = tableIndexes(database, cimi.table)
                if (!existingIndexes.contains(cimi.index.name)) {
                    createIndex(database, cimi.index)
                }
            }
        }

        // Use the given database directly, otherwise open one in a transaction
        if (db != null) {
            execBlock(db)
        } else {
            dbm.runInTransaction(dbInfo) { execBlock(this) }.getOrThrow
        }
        Result.success()
    } catch (ex: Throwable) {
        Result.failure(ex)
    }
}
