/*
 * Names the ActivityHistory table's columns as constants and holds INSERT_HISTORY, which writes
 * one history row tied to an activity through ActivityId.
 */
package gr.dorbeno.sfa.documents.opportunities.data

object OpportunityHistory {

    const val ActivityHistoryId = "ActivityHistoryId"
    const val ActivityId = "ActivityId"
    const val FromStatusId = "FromStatusId"
    const val ToStatusId = "ToStatusId"
    const val FromOwnerId = "FromOwnerId"
    const val ToOwnerId = "ToOwnerId"
    const val ChangedDate = "ChangedDate"
    const val ResourceId = "ResourceId"
    const val CompanyId = "CompanyId"
    const val AccountId = "AccountId"
    const val GPSCoordination = "GPSCoordination"
    const val SiteId = "SiteId"

    /**
     * As with the activity insert, the VALUES list pairs with the column list by position. Here
     * SiteId comes before AccountId, unlike the constant order above, while each @ parameter is
     * still bound by name.
     */
    const val INSERT_HISTORY =
        " INSERT OR REPLACE INTO ActivityHistory (" +
                " ActivityHistoryId, ActivityId,FromStatusId,ToStatusId,FromOwnerId,ToOwnerId," +
                "ChangedDate,ResourceId, " +
                "CompanyId,SiteId,AccountId,GPSCoordination)" +
                " VALUES (" +
                " @ActivityHistoryId, @ActivityId, @FromStatusId, @ToStatusId, @FromOwnerId, @ToOwnerId , @ChangedDate, @ResourceId, " +
                "@CompanyId, @SiteId, @AccountId, @GPSCoordination)"

}
