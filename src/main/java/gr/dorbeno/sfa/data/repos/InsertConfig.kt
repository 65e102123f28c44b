/*
 * Stores a downloaded GalaxyConfig as SQL INSERT statements. It writes one Configs row first.
 * Then, for each user setting, it writes a ConfigUserSettings row and one ConfigUserWarehouses row
 * per non-main warehouse. Last comes one ConfigDashboards row per dashboard. Each statement is
 * placed in the shared query reference, logged and then executed, so the caller can read the
 * latest statement built.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.api.entities.GalaxyConfig
import gr.dorbeno.sfa.data.db.Database
import gr.dorbeno.sfa.utils.log.LogCat
import gr.dorbeno.sfa.utils.nullWhenBlank
import kotlin.jvm.internal.Ref

// Doubles single quotes so a value can sit inside a quoted SQL literal; null becomes "null"
private fun sqlText(value: Any?): String = value.toString().replace("'", "''")

// Writes numbers, booleans and null as they are; any other value becomes a quoted SQL literal
private fun sqlValue(value: Any?): String = when (value) {
    null -> "null"
    is Number, is Boolean -> value.toString()
    else -> "'${sqlText(value)}'"
}

private suspend fun insertConfig(
    database: Database,
    config: GalaxyConfig,
    query: Ref.ObjectRef<String>
) {
    // Only mappings with isDefault == 1 are joined, comma-separated, through the given transform.
    // No matches yield an empty string.
    val defaultActivityTypes = config.activityTypesDeviceMappings
        .filter { it.isDefault == 1 }
        .joinToString(separator = ",", transform = AppRepositoryDoDownloadGalaxyConfigExecBlockDefaultActivitiesClosure2x1x2)

    // A null category list is stored as an empty string. For example, [A, B] becomes A|B.
    val itemCategories = config.itemCategories?.joinToString("|") ?: ""

    // Missing settings fall back to 0 for xVan and online, 60 and 30 for the two durations, and 1
    // for execution add days. Only the durations go unquoted through sqlValue.
    query.element = "INSERT INTO Configs " +
            "(CompanyId,Description,xVan,online,DeviceCalendarMassActivityType,ActivityAverageDuration," +
            "ActivityAverageMeantimeDuration,DefaultActivityTypes,DocumentExecutionDateAddDays,ItemCategories) " +
            "          VALUES ('${sqlText(config.companyId)}','${sqlText(config.description)}'" +
            "                 ,'${sqlText(config.allowExVan ?: 0)}'" +
            "                 ,'${sqlText(config.online ?: 0)}'" +
            "                 ,'${sqlText(config.deviceCalendarMassActivityType ?: "")}'" +
            "                 ,${sqlValue(config.activityAverageDuration ?: 60)} " +
            "                 ,${sqlValue(config.activityAverageMeantimeDuration ?: 30)}" +
            "                 ,'${sqlText(defaultActivityTypes)}'" +
            "                 ,'${sqlText(config.documentExecutionDateAddDays ?: 1)}'" +
            "                 ,'${sqlText(itemCategories)}')"

    // The statement is logged before it runs, so a failing statement still appears in the log.
    LogCat.log { query.element }
    database.exec(query.element).getOrThrow


    for (userSettings in config.userSettings) {
        val activeFunds = userSettings.activeFundAccounts.joinToString(",", transform = AppRepositoryDoDownloadGalaxyConfigExecBlockAccountsClosure2x1x1)

        val settingCategories = userSettings.itemCategories?.joinToString("|") ?: ""

        // Takes the id of the first warehouse with main == 1 as a quoted literal. A null list or
        // no main warehouse gives a bare SQL null.
        val mainWarehouse =
            userSettings.warehouses?.firstOrNull { it.main == 1 }?.id?.let { "'${sqlText(it)}'" } ?: "null"
        // When nullWhenBlank yields null, the template below prints the word null, which stores
        // SQL NULL.
        val alternativeEmail = userSettings.alternativeEmail.nullWhenBlank()?.let { "'${sqlText(it)}'" }

        query.element = "INSERT INTO ConfigUserSettings " +
                "(CompanyId,UserId,SetContactAccountManager,Accounts, ItemCategories, AllowDiscount, " +
                "WarehouseMain, AlternativeUserEmail, ExVanAddItems) " +
                "          VALUES " +
                "( '${sqlText(config.companyId)}', '${sqlText(userSettings.userId)}', " +
                "'${sqlText(userSettings.setContactAccountManager)}', " +
                "'${sqlText(activeFunds)}', '${sqlText(settingCategories)}', ${sqlValue(userSettings.userDiscount ?: 0)}, " +
                "$mainWarehouse, $alternativeEmail, ${sqlValue(userSettings.exVanAddItems)} ) "

        LogCat.log { query.element }
        database.exec(query.element).getOrThrow

        if (userSettings.warehouses != null) {

            // The main warehouse already sits in WarehouseMain, so only main == 0 rows go here.
            // The type is 1 when sales == 1, otherwise 2.
            for (warehouse in userSettings.warehouses.filter { it.main == 0 }) {

                query.element = "INSERT INTO ConfigUserWarehouses (UserId,WarehouseId,WarehouseType)" +
                        " VALUES ( '${sqlText(userSettings.userId)}', '${sqlText(warehouse.id)}', " +
                        "${if (warehouse.sales == 1) 1 else 2})"

                LogCat.log { query.element }
                database.exec(query.element).getOrThrow
            }
        }
    }

    if (config.dashboards != null) {
        for (dashboard in config.dashboards) {
            query.element = "INSERT INTO ConfigDashboards (EntityName, DashboardId, Description, Path) " +
                    " VALUES ('${sqlText(dashboard.entityName)}', '${sqlText(dashboard.dashboardId)}', " +
                    "'${sqlText(dashboard.description)}', '${sqlText(dashboard.path)}') "

            LogCat.log { query.element }
            database.exec(query.element).getOrThrow
        }
    }
}
