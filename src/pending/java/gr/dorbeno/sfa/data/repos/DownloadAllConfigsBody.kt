package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.Result

/**
 * Every failure, including one thrown inside the transaction, is caught here and returned as a
 * failed Result instead of propagating.
 */
internal suspend fun MainRepository.downloadAllConfigsBody(): Result<Unit> = try {
    val profiles = this@downloadAllConfigsBody.getAllProfiles()
        .getOrThrow

    val dbm = this@downloadAllConfigsBody.dbm
    // The deletes and the per-profile downloads share one transaction, so one failing profile
    // leaves the old config tables in place.
    dbm.runInTransaction {
        exec("DELETE FROM Configs").getOrThrow
        exec("DELETE FROM ConfigUserSettings").getOrThrow
        exec("DELETE FROM ConfigUserWarehouses").getOrThrow
        exec("DELETE FROM ConfigDashboards").getOrThrow
        exec("DELETE FROM CommEntryTypes").getOrThrow
        exec("DELETE FROM TransformationFlows").getOrThrow
        exec("DELETE FROM ActivityTypesDeviceMappings").getOrThrow
        exec("DELETE FROM EFTDevices").getOrThrow

        for (data in profiles) {
            // Each profile is connected before its config is downloaded.
            connectToProfile(data.id).getOrThrow
            this@downloadAllConfigsBody.downloadGalaxyConfig(this).getOrThrow
        }
    }

    Result.success()
} catch (t: Throwable) {
    Result.failure(t)
}
