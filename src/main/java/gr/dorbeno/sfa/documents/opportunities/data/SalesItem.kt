/*
 * Names the SalesItems table's columns as constants and holds two statements for an activity's
 * lines. INSERT_LINE writes one line row, and DELETE_FOR_ACTIVITY removes every line whose
 * ActivityId matches. Running the delete before inserting a new set replaces an activity's lines
 * as a whole, since INSERT_LINE only overwrites rows it clashes with.
 */
package gr.dorbeno.sfa.documents.opportunities.data

object SalesItem {

    const val Id = "CrmSalesItemId"
    const val ActivityId = "ActivityId"
    const val ItemId = "ItemId"
    const val ItemDescription = "ItemDescription"
    const val LineNum = "LineNum"
    const val ItemQty = "ItemQty"
    const val MeasUnit = "MeasUnit"
    const val ItemPrice = "ItemPrice"
    const val TotalAmount = "TotalAmount"
    const val DiscPct = "DiscPct"
    const val DiscAmount = "DiscAmount"
    const val IsActive = "IsActive"
    const val SystemDiscounts = "SystemDiscounts"
    const val PriceExt = "PriceExt"
    const val Notes = "Notes"
    /**
     * The numbered custom-field keys are ordinary columns. INSERT_LINE lists them as String,
     * Float, Lookup, Date, Boolean, which is fine because parameters bind by name.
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

    /**
     * A row clashing on a primary key or unique constraint replaces the stored one. Column and
     * VALUES lists must keep matching positions, and an unbound parameter is stored as NULL.
     */
    const val INSERT_LINE =
        " INSERT OR REPLACE INTO SalesItems (" +
                "CrmSalesItemId,ActivityId,ItemId,ItemDescription,LineNum,ItemQty,MeasUnit," +
                "ItemPrice,TotalAmount,DiscPct,DiscAmount,IsActive,SystemDiscounts," +
                "PriceExt,Notes,StringField1,StringField2,StringField3,StringField4," +
                "StringField5,StringField6,StringField7,FloatField1,FloatField2," +
                "FloatField3,FloatField4,FloatField5,FloatField6,FloatField7," +
                "LookupField1,LookupField2,LookupField3,LookupField4,LookupField5,LookupField6,LookupField7," +
                "DateField1,DateField2,DateField3,DateField4,BooleanField1,BooleanField2,BooleanField3,BooleanField4" +
                ")" +
                "VALUES (" +
                "@CrmSalesItemId,@ActivityId,@ItemId,@ItemDescription,@LineNum,@ItemQty,@MeasUnit," +
                "@ItemPrice,@TotalAmount,@DiscPct,@DiscAmount,@IsActive,@SystemDiscounts," +
                "@PriceExt,@Notes,@StringField1,@StringField2,@StringField3,@StringField4," +
                "@StringField5,@StringField6,@StringField7,@FloatField1,@FloatField2," +
                "@FloatField3,@FloatField4,@FloatField5,@FloatField6,@FloatField7," +
                "@LookupField1,@LookupField2,@LookupField3,@LookupField4,@LookupField5,@LookupField6,@LookupField7," +
                "@DateField1,@DateField2,@DateField3,@DateField4,@BooleanField1,@BooleanField2,@BooleanField3,@BooleanField4" +
                ")"

    /**
     * Removes all lines of one activity at once. When no row has the given ActivityId, it changes
     * nothing.
     */
    const val DELETE_FOR_ACTIVITY = "DELETE FROM SalesItems WHERE ActivityId = @ActivityId"
}
