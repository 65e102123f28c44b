/*
 * Holds the column names of the ACTIVITIES table as string constants, plus INSERT_HEADER, the SQL
 * statement that writes one full activity row. Each constant's value is the column name. With an @
 * in front, it is also the name of the matching named parameter in INSERT_HEADER, so one constant
 * serves for both. The object has no state and no methods, so no call order applies.
 */
package gr.dorbeno.sfa.documents.opportunities.data

object Opportunity {

    // OPPORTUNITY ACTIVITY DATA MODEL
    const val ActivityId = "ActivityId"
    /**
     * Every constant here has a value equal to its own name. Each one appears exactly once in the
     * column list of INSERT_HEADER and once in its VALUES list.
     */
    const val ActivityTypeId = "ActivityTypeId"
    const val CreatorId = "CreatorId"
    const val OwnerId = "OwnerId"
    const val AccountId = "AccountId"
    const val AccountAddressId = "AccountAddressId"
    const val Subject = "Subject"
    const val Description = "Description"
    const val ContactPersonId = "ContactPersonId"
    const val CreatedDate = "CreatedDate"
    const val StartDate = "StartDate"
    const val FinishDate = "FinishDate"
    const val StatusId = "StatusId"
    const val StatusClassId = "StatusClassId"
    const val Latitude = "Latitude"
    const val Longitude = "Longitude"
    const val Notes = "Notes"
    const val Priority = "Priority"
    const val CompanyId = "CompanyId"
    const val CompanySiteId = "CompanySiteId"
    const val WarehouseId = "WarehouseId"
    const val OriginActivityId = "OriginActivityId"
    const val RecordStatus = "RecordStatus"
    const val CancelReasonId = "CancelReasonId"
    const val CancelOtherInfo = "CancelOtherInfo"
    const val WinPossibility = "WinPossibility"
    const val PossibleWinDate = "PossibleWinDate"
    const val ActualStart = "ActualStart"
    const val ActualFinish = "ActualFinish"
    const val CurrencyId = "CurrencyId"
    const val PaymentTermId = "PaymentTermId"
    const val ComEntryTypeId = "ComEntryTypeId"
    const val WorkShiftId = "WorkShiftId"
    /**
     * The numbered StringField, FloatField, DateField, BooleanField and LookupField keys are
     * ordinary columns bound like the named ones. INSERT_HEADER lists them in the order String,
     * Float, Lookup, Date, Boolean, which differs from the order declared here. This is harmless,
     * because parameters are bound by name rather than by declaration order.
     */
    const val StringField1 = "StringField1"
    const val StringField2 = "StringField2"
    const val StringField3 = "StringField3"
    const val StringField4 = "StringField4"
    const val StringField5 = "StringField5"
    const val StringField6 = "StringField6"
    const val StringField7 = "StringField7"
    const val FloatField1 = "FloatField1"
    const val FloatField2 = "FloatField2"
    const val FloatField3 = "FloatField3"
    const val FloatField4 = "FloatField4"
    const val FloatField5 = "FloatField5"
    const val FloatField6 = "FloatField6"
    const val FloatField7 = "FloatField7"
    const val DateField1 = "DateField1"
    const val DateField2 = "DateField2"
    const val DateField3 = "DateField3"
    const val DateField4 = "DateField4"
    const val BooleanField1 = "BooleanField1"
    const val BooleanField2 = "BooleanField2"
    const val BooleanField3 = "BooleanField3"
    const val BooleanField4 = "BooleanField4"
    const val LookupField1 = "LookupField1"
    const val LookupField2 = "LookupField2"
    const val LookupField3 = "LookupField3"
    const val LookupField4 = "LookupField4"
    const val LookupField5 = "LookupField5"
    const val LookupField6 = "LookupField6"
    const val LookupField7 = "LookupField7"

    const val INSERT_HEADER =
        " INSERT OR REPLACE INTO ACTIVITIES (" +
                " ActivityId, ActivityTypeId,CreatorId,OwnerId,AccountId,AccountAddressId,Subject,Description," +
                " ContactPersonId,CreatedDate,StartDate,FinishDate,StatusId,StatusClassId,Latitude,Longitude,Notes," +
                "Priority,CompanyId,CompanySiteId,WarehouseId,OriginActivityId,RecordStatus,CancelReasonId,CancelOtherInfo," +
                "WinPossibility,PossibleWinDate,ActualStart,ActualFinish,CurrencyId,PaymentTermId,ComEntryTypeId," +
                "WorkShiftId," +
                "StringField1,StringField2,StringField3,StringField4,StringField5,StringField6,StringField7," +
                "FloatField1,FloatField2,FloatField3,FloatField4,FloatField5,FloatField6,FloatField7," +
                "LookupField1,LookupField2,LookupField3,LookupField4,LookupField5,LookupField6,LookupField7," +
                "DateField1,DateField2,DateField3,DateField4," +
                "BooleanField1,BooleanField2,BooleanField3,BooleanField4" +
                ") " +
                "VALUES (" +
                " @ActivityId, @ActivityTypeId, @CreatorId, @OwnerId, @AccountId, @AccountAddressId, @Subject, @Description " +
                ",@ContactPersonId, @CreatedDate, @StartDate, @FinishDate, @StatusId , @StatusClassId, @Latitude, @Longitude, @Notes, @Priority, " +
                "@CompanyId, @CompanySiteId, @WarehouseId, @OriginActivityId, @RecordStatus, @CancelReasonId, @CancelOtherInfo, @WinPossibility, @PossibleWinDate," +
                "@ActualStart,@ActualFinish,@CurrencyId,@PaymentTermId,@ComEntryTypeId,@WorkShiftId, " +
                "@StringField1, @StringField2, @StringField3,@StringField4,@StringField5,@StringField6,@StringField7, " +
                "@FloatField1, @FloatField2, @FloatField3,@FloatField4,@FloatField5,@FloatField6,@FloatField7, " +
                "@LookupField1, @LookupField2, @LookupField3,@LookupField4,@LookupField5,@LookupField6,@LookupField7, " +
                "@DateField1, @DateField2, @DateField3,@DateField4," +
                "@BooleanField1,@BooleanField2,@BooleanField3,@BooleanField4" +
                ")"

}
