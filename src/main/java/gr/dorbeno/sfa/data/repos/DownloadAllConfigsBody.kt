/*
 * Rebuilds the stored configuration from every profile fetched first, and returns any thrown error
 * as a failed Result instead of propagating it.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.Result

internal suspend fun MainRepository.downloadAllConfigsBody(): Result<Unit> = try {
    val profiles = this@downloadAllConfigsBody.getAllProfiles()
        .getOrThrow

    val dbm = this@downloadAllConfigsBody.dbm
    // Tables are cleared once before the loop, so each profile's download adds to the same emptied
    // tables rather than replacing the previous profile's rows.
    dbm.runInTransaction { db ->
        db.exec("DELETE FROM Configs").getOrThrow
        db.exec("DELETE FROM ConfigUserSettings").getOrThrow
        db.exec("DELETE FROM ConfigUserWarehouses").getOrThrow
        db.exec("DELETE FROM ConfigDashboards").getOrThrow
        db.exec("DELETE FROM CommEntryTypes").getOrThrow
        db.exec("DELETE FROM TransformationFlows").getOrThrow
        db.exec("DELETE FROM ActivityTypesDeviceMappings").getOrThrow
        db.exec("DELETE FROM EFTDevices").getOrThrow

        for (data in profiles) {
            connectToProfile(data.id).getOrThrow
            this@downloadAllConfigsBody.downloadGalaxyConfig(db).getOrThrow
        }
    }

    Result.success()
} catch (t: Throwable) {
    Result.failure(t)
}
