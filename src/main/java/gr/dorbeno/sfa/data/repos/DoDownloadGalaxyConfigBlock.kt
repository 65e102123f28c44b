package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.db.DBInfo
import gr.dorbeno.sfa.data.db.Database
import kotlin.jvm.internal.Ref

// Body of the coroutine run by AppRepository.doDownloadGalaxyConfig
internal suspend fun AppRepository.doDownloadGalaxyConfigBlock(db: Database?, dbInfo: DBInfo): Result<Unit> {
    return try {
        val response = galaxyRequest { token, device ->
            service.getConfig(token, device)
        }
        if (!response.isSuccessful)
            throw Throwable("${response.code()} : ${response.message()}", getError(response))

        // The server answers with the configuration of the connected profile's company
        val galaxyConfig = response.body()!!.first()
        val execBlock: suspend Database.() -> Unit = {
            // the statement being run is kept, so a failure can be traced to it
            execBlock(galaxyConfig, Ref.ObjectRef<String>().apply { element = "" })
        }

        // Use the given database directly, otherwise open one in a transaction
        if (db != null) {
            execBlock(db)
        } else {
            dbm.runInTransaction(dbInfo, block = AppRepositoryDoDownloadGalaxyConfigClosure2x1(execBlock)).getOrThrow
        }
        Result.success()
    } catch (ex: Throwable) {
        Result.failure(ex)
    }
}
