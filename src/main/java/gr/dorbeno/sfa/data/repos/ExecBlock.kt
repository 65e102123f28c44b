/*
 * Copies a downloaded company configuration into local tables through a series of REPLACE INTO
 * statements built as SQL text. One Configs row comes first, then, for each user, a settings row
 * and its secondary warehouses, followed by dashboards, entry types, transformation flows,
 * activity type mappings and EFT devices. All statements pass through the caller's Ref: each is
 * assigned to its element, logged, and run before the next is built. If a run throws, the caller's
 * Ref still holds the statement that was being executed.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.api.entities.GalaxyConfig
import gr.dorbeno.sfa.data.db.Database
import gr.dorbeno.sfa.utils.log.LogCat
import gr.dorbeno.sfa.utils.nullWhenBlank
import gr.dorbeno.sfa.utils.toDbString
import gr.dorbeno.sfa.utils.toDbVal
import kotlin.jvm.internal.Ref

/**
 * Doubles each single quote so the text can sit inside a single-quoted SQL literal, e.g. O'Neil
 * becomes O''Neil. A null receiver yields the text null, which is then stored as that word inside
 * quotes.
 */
private fun Any?.sqlText(): String = toString().replace("'", "''")

/**
 * Later steps stop at the first statement whose run throws. Rows already replaced stay replaced,
 * since no transaction is opened here.
 */
internal suspend fun Database.execBlock(config: GalaxyConfig, query: Ref.ObjectRef<String>) {
    // 1 = sales, 2 = collection only, 0 = neither
    val module = when {
        // Sales takes precedence. With allowSales 1 and allowCollection 1 the module is 1, and it
        // is 2 only when sales is not 1 and collection is 1.
        config.modules?.allowSales == 1 -> 1
        config.modules?.allowCollection == 1 -> 2
        else -> 0
    }
    // xVan, merch and service can be 1 only under the sales module. With allowCollection 1 and
    // allowExVan 1 but no sales, xVan stays 0.
    val xVan = if (module == 1 && config.modules?.allowExVan == 1) 1 else 0
    val merch = if (module == 1 && config.modules?.allowMerch == 1) 1 else 0
    val service = if (module == 1 && config.modules?.allowService == 1) 1 else 0

    // Only mappings flagged as default are kept, as a comma list. For example, ids 5 and 7 give
    // "5,7", and none gives an empty string.
    val defaultActivities =
        config.activityTypesDeviceMappings.filter { it.isDefault == 1 }
            .joinToString(",") { it.mappedActivityTypeId.toString() }
    val extraCategories = config.itemCategories?.joinToString("|") ?: ""

    // Values are positional, so each value must stay at the same place as its column in the list
    // above. Some columns are written as quoted literals and others as bare numbers. Null settings
    // fall back to defaults: 60 and 30 for the two durations, 1 for DocumentExecutionDateAddDays,
    // DefActivComp and DefActivCmps, and 0 for the other flags. GenerateOpenItemId is filled from
    // thirdPartyErp.
    query.element = "REPLACE INTO Configs " +
            "(CompanyId           " +
            ",Description           " +
            ",xVan           " +
            ",module           " +
            ",merch           " +
            ",service           " +
            ",online           " +
            ",onlineReceipts           " +
            ",DeviceCalendarMassActivityType           " +
            ",ActivityAverageDuration           " +
            ",ActivityAverageMeantimeDuration           " +
            ",DefaultActivityTypes           " +
            ",DocumentExecutionDateAddDays           " +
            ",ItemCategories           " +
            ",ForceUpdCurrentNums           " +
            ",ShiftsEnabled           " +
            ",ShiftsDenyMultiple           " +
            ",ShiftsMandatory           " +
            ",ShiftsCalendarCompleted           " +
            ",UserCanEditOtherOwnersActivities           " +
            ",AppointmentsMerchandisingCompletionRequired           " +
            ",DefActivComp           " +
            ",DefActivCmps           " +
            ",AutoSendFinDocs           " +
            ",OnlineOpenItems           " +
            ",UnassignedResource           " +
            ",GenerateOpenItemId) " +
            "          VALUES " +
            "('${config.companyId}" +
            "'                 ,'${(config.description ?: "").sqlText()}" +
            "'                 ,'$xVan" +
            "'                 ,'$module" +
            "'                 ,'$merch" +
            "'                 ,'$service" +
            "'                 ,'${config.online ?: 0}" +
            "'                 ,'${config.onlineReceipts ?: 0}" +
            "'                 ,'${(config.deviceCalendarMassActivityType ?: "").sqlText()}" +
            "'                 , ${config.activityAverageDuration ?: 60} " +
            "                 , ${config.activityAverageMeantimeDuration ?: 30}" +
            "                 ,'$defaultActivities" +
            "'                 ,'${config.documentExecutionDateAddDays ?: 1}" +
            "'                 ,'${extraCategories.sqlText()}" +
            "'                 ,'${config.forceUpdCurrentNums ?: 0}" +
            "'                 , ${config.enableWorkShifts ?: 0} " +
            "                 , ${config.denyMultipleWorkShiftsPerDay ?: 0} " +
            "                 , ${config.mandatoryWorkShiftForEntries ?: 0} " +
            "                 , ${config.calendarActivitiesMustBeCompleted ?: 0} " +
            "                 , ${config.userCanEditOtherOwnersActivities ?: 0} " +
            "                 , ${config.appointmentsMerchandisingCompletionRequired ?: 0} " +
            "                 , ${config.defActivComp ?: 1} " +
            "                 , ${config.defActivCmps ?: 1} " +
            "                 , ${config.autoSendFinDocs ?: 0} " +
            "                 , ${config.onlineOpenItems ?: 0} " +
            "                 ,'${config.unassignedResource.sqlText()}" +
            "'                 , ${config.thirdPartyErp ?: 0} )"
    LogCat.log { query.element }
    exec(query.element).getOrThrow

    for (user in config.userSettings) {
        val accounts = user.activeFundAccounts.joinToString(",") { it.toString() }
        val categories = user.itemCategories?.joinToString("|") ?: ""
        // The first warehouse with main 1 is written as a quoted id. If there is none, or the list
        // is null, the bare word null is written so the column gets SQL NULL.
        val mainWarehouse = user.warehouses?.find { it.main == 1 }?.id?.let { "'$it'" } ?: "null"
        // When nullWhenBlank yields null, the let is skipped and altMail is null. The string
        // template then writes the bare word null, which stores SQL NULL, not the text.
        val altMail = user.alternativeEmail.nullWhenBlank()?.let { "'${it.sqlText()}'" }

        // Accounts come in as a comma-joined list and categories as a pipe-joined list, both
        // inside quotes. userDiscount and extraDiscountsEnabled default to 0 when null, while the
        // other nullable-looking fields are written as they are.
        query.element =
            "REPLACE INTO ConfigUserSettings (CompanyId,UserId,SetContactAccountManager,Accounts, ItemCategories, AllowDiscount, WarehouseMain, AlternativeUserEmail, ExVanAddItems, AllowUserPriceChanges,ExtraDiscountsEnabled, AllowUserChangePaymentTerm) " +
                    "          VALUES ( '${config.companyId}', '${user.userId}', '${user.setContactAccountManager}', '" +
                    accounts + "', '" + categories.sqlText() + "', ${user.userDiscount ?: 0}, $mainWarehouse, $altMail, ${user.exVanAddItems} , ${user.allowUserPriceChanges}, ${user.extraDiscountsEnabled ?: 0}, ${user.allowUserChangePaymentTerm}) "
        LogCat.log { query.element }
        exec(query.element).getOrThrow

        // Only warehouses with main exactly 0 go here. A warehouse with main 1 is already in
        // WarehouseMain, and any other main value lands in neither place.
        val secWarehouses = user.warehouses?.filter { it.main == 0 } ?: emptyList()
        for (secWarehouse in secWarehouses) {
            query.element =
                "REPLACE INTO ConfigUserWarehouses (UserId,WarehouseId,WarehouseType)" +
                        " VALUES ( '${user.userId}', '${secWarehouse.id}', ${if (secWarehouse.sales == 1) 1 else 2})"
            LogCat.log { query.element }
            exec(query.element).getOrThrow
        }
    }

    // A null dashboards list writes nothing. All four text values are escaped, since they are
    // placed inside quotes.
    for (dashboard in config.dashboards ?: emptyList()) {
        query.element =
            "REPLACE INTO ConfigDashboards (EntityName, DashboardId, Description, Path)  VALUES ('${dashboard.entityName.sqlText()}', '${dashboard.dashboardId.sqlText()}', '${dashboard.description.sqlText()}', '${dashboard.path.sqlText()}') "
        LogCat.log { query.element }
        exec(query.element).getOrThrow
    }

    for (commEntryType in config.commEntryTypes) {
        // No quotes are added here; each value is written exactly as toDbVal returns it. The
        // columns FastEntry, FastDocTypeId and FastDocNumberingId take the drugStore,
        // drugstoreDocTypeId and drugstoreDocNumberingId fields.
        query.element =
            "REPLACE INTO CommEntryTypes (Id, CompanyId, RequiredJustification, RequiredCancellationJustification, PostEntry, NumOfCopies, FastEntry, FastEntryDefStatus, FastDocTypeId, FastDocNumberingId, AutomatedPackagingReturns, PackagingReturnsEntryTypeId, RemainingAmountCollectionEntryTypeId)VALUES (" +
                    "${commEntryType.id.toDbVal()}, " +
                    "${config.companyId.toDbVal()}, " +
                    "${commEntryType.requiredJustification.toDbVal()},  " +
                    "${commEntryType.requiredCancellationJustification.toDbVal()}, " +
                    "${commEntryType.postEntry.toDbVal()}, " +
                    "${commEntryType.numOfCopies.toDbVal()}, " +
                    "${commEntryType.drugStore.toDbVal()}, " +
                    "${commEntryType.fastEntryDefStatus.toDbVal()}, " +
                    "${commEntryType.drugstoreDocTypeId.toDbVal()}, " +
                    "${commEntryType.drugstoreDocNumberingId.toDbVal()}, " +
                    "${commEntryType.automatedPackagingReturns.toDbVal()}, " +
                    "${commEntryType.packagingReturnsEntryTypeId.toDbVal()}, " +
                    "${commEntryType.remainingAmountCollectionEntryTypeId.toDbVal()})"
        LogCat.log { query.element }
        exec(query.element).getOrThrow
    }

    for (galaxyConfigTransformationApi in config.transformations ?: emptyList()) {
        // The five ids are quoted, while ForRefund takes RefundDefTrans as a bare value. A null
        // transformations list writes no rows.
        query.element =
            "REPLACE INTO TransformationFlows " +
                    "(" +
                    "DocTypeId," +
                    "TransFlowId," +
                    "CurrentTransFNodeId," +
                    "NextTransFNodeId," +
                    "NextDocTypeId," +
                    "ForRefund" +
                    ")" +
                    "VALUES (" +
                    " '${galaxyConfigTransformationApi.DocTypeId}'," +
                    "'${galaxyConfigTransformationApi.TransFlowId}'," +
                    "'${galaxyConfigTransformationApi.CurrentTransFNodeId}'," +
                    "'${galaxyConfigTransformationApi.NextTransFNodeId}'," +
                    "'${galaxyConfigTransformationApi.NextDocTypeId}'," +
                    "${galaxyConfigTransformationApi.RefundDefTrans}" +
                    ")"
        LogCat.log { query.element }
        exec(query.element).getOrThrow
    }

    for (mar in config.activityTypesDeviceMappings) {
        query.element =
            "REPLACE INTO ActivityTypesDeviceMappings " +
                    "(" +
                    "MappedActivityTypeId," +
                    "ActivityTypeKind," +
                    "IsDefault," +
                    "UseMerchandisingQtyHistoryForm," +
                    "UseMerchandisingQtySalesHistoryForm" +
                    ")" +
                    "VALUES (" +
                    " '${mar.mappedActivityTypeId}'," +
                    "'${mar.activityTypeKind}'," +
                    "'${mar.isDefault}'," +
                    "'${mar.useMerchandisingQtyHistoryForm}'," +
                    "'${mar.useMerchandisingQtySalesHistoryForm}'" +
                    ")"
        LogCat.log { query.element }
        exec(query.element).getOrThrow
    }

    for (eftDevice in config.softPOSDevices) {
        // IsWeb is 0 only when EFTProtocol equals 999; every other protocol value gives 1.
        val isWeb = if (eftDevice.EFTProtocol != 999) 1 else 0
        query.element =
            "REPLACE INTO EFTDevices" +
            "(Id ,IsWeb, Code,Description,EFTProvider,TerminalId,ISVClientId,ISVClientSecret,ISVSourceCode)" +
            "VALUES (" +
            "'${eftDevice.Id}'," +
            "$isWeb," +
            "'${eftDevice.Code.toDbString()}'," +
            "'${eftDevice.Description.toDbString()}'," +
            "${eftDevice.EFTProvider}," +
            "'${eftDevice.TerminalId}'," +
            "'${eftDevice.ISVClientId.toDbString()}'," +
            "'${eftDevice.ISVClientSecret.toDbString()}'," +
            "'${eftDevice.ISVSourceCode.toDbString()}'" +
            ")"
        // the client secret is masked in the log
        LogCat.log { query.element.replace("'${eftDevice.ISVClientSecret.toDbString()}'", "'***'") }
        // exec receives the unmasked statement with the real secret. Masking only changes the
        // logged text, and it works only because the search pattern is built with the same
        // toDbString call and quotes as the statement.
        exec(query.element).getOrThrow
    }

}
