/*
 * Holds the column names of the DocumentLines table as string constants and builds two statements
 * from them. One is an INSERT OR REPLACE writing one line row through @ parameters named after the
 * columns. The other deletes all lines of one document. The SQL uses each constant's value, so
 * where a Java name differs from its value, the parameter to bind follows the value. The generic
 * numbered field names match those in Document.
 */
package gr.dorbeno.sfa.documents.data;

/**
 * Every member is a static constant, so the class is read through its fields and needs no
 * instance.
 */
public class DocumentLine {
    /**
     * DocumentLineId is the first insert column. DocumentId, next, links the line to its header
     * and is also the delete's only key.
     */
    public static final String DocumentLineId = "DocumentLineId";
    public static final String DocumentId = "DocumentId";
    public static final String ItemId = "ItemId";
    public static final String Price = "Price";
    public static final String DiscountPerc = "DiscountPerc";
    /**
     * The Java name is PaymentTerm but the value is PaymentTermId, so the column and the
     * placeholder are PaymentTermId.
     */
    public static final String PaymentTerm = "PaymentTermId";
    /**
     * TotalValue is insert column 8, while TotalGrossValue and TotalDiscountValue, declared next
     * to it, are columns 23 and 31.
     */
    public static final String TotalValue = "TotalValue";
    public static final String TotalDiscountValue = "TotalDiscountValue";
    public static final String TotalGrossValue = "TotalGrossValue";
    public static final String NetValue = "NetValue";
    public static final String NetVATValue = "NetVATValue";
    public static final String VATPercent = "VATPercent";
    /**
     * QuantityUnit1 to 3 are insert columns 11 to 13. MeasurementUnit1 to 3 follow at 17 to 19,
     * after Comment1, LineType and Position.
     */
    public static final String QuantityUnit1 = "QuantityUnit1";
    public static final String QuantityUnit2 = "QuantityUnit2";
    public static final String QuantityUnit3 = "QuantityUnit3";
    public static final String Comment1 = "Comment1";
    public static final String LineType = "LineType";
    public static final String Position = "Position";
    public static final String MeasurementUnit1 = "MeasurementUnit1";
    public static final String MeasurementUnit2 = "MeasurementUnit2";
    public static final String MeasurementUnit3 = "MeasurementUnit3";
    /**
     * AlterQty and AlterMeunID are insert columns 20 and 21, right before PriceListId.
     */
    public static final String AlterQty = "AlterQty";
    public static final String AlterMeunID = "AlterMeunID";
    public static final String PriceListId = "PriceListId";
    /**
     * AfterDiscNetValue and AfterDiscVATValue are columns 24 and 25. NetValue and NetVATValue are
     * separate columns 29 and 30.
     */
    public static final String AfterDiscNetValue = "AfterDiscNetValue";
    public static final String AfterDiscVATValue = "AfterDiscVATValue";
    /**
     * VATIncluded is column 26. ServerGetPriceEnabled and PriceIncludesVAT, declared below, are
     * columns 27 and 28.
     */
    public static final String VATIncluded = "VATIncluded";
    /**
     * OriginalPrice and DiscAllowed are declared late in this block but are insert columns 5 and
     * 9.
     */
    public static final String OriginalPrice = "OriginalPrice";
    public static final String DiscAllowed = "DiscAllowed";

    public static final String ServerGetPriceEnabled = "ServerGetPriceEnabled";
    public static final String PriceIncludesVAT = "PriceIncludesVAT";
    public static final String ContractId = "ContractId";
    /**
     * The Java name differs from the value. The column and the placeholder are AlternativeItemId,
     * insert column 33.
     */
    public static final String ItemAlterCodeId = "AlternativeItemId";
    public static final String AlterCode = "AlterCode";
    /**
     * CollectionLineId, CustomerItemCollId and CustomerItemCollNum are insert columns 35 to 37, in
     * declaration order.
     */
    public static final String CollectionLineId = "CollectionLineId";
    public static final String CustomerItemCollId = "CustomerItemCollId";
    public static final String CustomerItemCollNum = "CustomerItemCollNum";
    /**
     * The value is PriceReferTo, without the s in the Java name, so the column and the placeholder
     * use that spelling. It is insert column 38.
     */
    public static final String PriceRefersTo = "PriceReferTo";
    /**
     * PriceListRuleId and PriceListVersionId are columns 39 and 40, the last before the generic
     * fields.
     */
    public static final String PriceListRuleId = "PriceListRuleId";
    public static final String PriceListVersionId = "PriceListVersionId";
    /**
     * The 29 numbered generic fields (seven String, seven Float, seven Lookup, four Date, four
     * Boolean) fill insert columns 41 to 69 in this order.
     */
    public static final String StringField1 = "StringField1";
    public static final String StringField2 = "StringField2";
    public static final String StringField3 = "StringField3";
    public static final String StringField4 = "StringField4";
    public static final String StringField5 = "StringField5";
    public static final String StringField6 = "StringField6";
    public static final String StringField7 = "StringField7";

    public static final String FloatField1 = "FloatField1";
    public static final String FloatField2 = "FloatField2";
    public static final String FloatField3 = "FloatField3";
    public static final String FloatField4 = "FloatField4";
    public static final String FloatField5 = "FloatField5";
    public static final String FloatField6 = "FloatField6";
    public static final String FloatField7 = "FloatField7";

    public static final String LookupField1 = "LookupField1";
    public static final String LookupField2 = "LookupField2";
    public static final String LookupField3 = "LookupField3";
    public static final String LookupField4 = "LookupField4";
    public static final String LookupField5 = "LookupField5";
    public static final String LookupField6 = "LookupField6";
    public static final String LookupField7 = "LookupField7";

    public static final String DateField1 = "DateField1";
    public static final String DateField2 = "DateField2";
    public static final String DateField3 = "DateField3";
    public static final String DateField4 = "DateField4";

    public static final String BooleanField1 = "BooleanField1";
    public static final String BooleanField2= "BooleanField2";
    public static final String BooleanField3= "BooleanField3";
    public static final String BooleanField4= "BooleanField4";
    /**
     * RequestAQty, ItemNature, ApplyDrulId and ApplyDscnId close both lists as columns 70 to 73. A
     * column appended later goes after ApplyDscnId in both.
     */
    public static final String RequestAQty= "RequestAQty";
    public static final String ItemNature = "ItemNature";
    public static final String ApplyDrulId = "ApplyDrulId";
    public static final String ApplyDscnId = "ApplyDscnId";

    /**
     * Lists 73 columns then 73 placeholders in the same order, and every one of the 73 names
     * declared above appears once in each list. A new constant is not written until it is added to
     * both lists at the same position. Every reference here is qualified and declared earlier, so
     * no forward-reference rule applies. OR REPLACE is SQLite conflict handling: a line clashing
     * on a unique or primary key replaces the stored row instead of failing.
     */
    public static final String SQL_DOC_LINE_INSERT =
            "INSERT OR REPLACE INTO DocumentLines " +
                    "( " + DocumentLine.DocumentLineId +
                    "," + DocumentLine.DocumentId +
                    "," + DocumentLine.ItemId +
                    "," + DocumentLine.Price +
                    "," + DocumentLine.OriginalPrice +
                    "," + DocumentLine.DiscountPerc +
                    "," + DocumentLine.PaymentTerm +
                    "," + DocumentLine.TotalValue +
                    "," + DocumentLine.DiscAllowed +
                    "," + DocumentLine.VATPercent +
                    "," + DocumentLine.QuantityUnit1 +
                    "," + DocumentLine.QuantityUnit2 +
                    "," + DocumentLine.QuantityUnit3 +
                    "," + DocumentLine.Comment1 +
                    "," + DocumentLine.LineType +
                    "," + DocumentLine.Position +
                    "," + DocumentLine.MeasurementUnit1 +
                    "," + DocumentLine.MeasurementUnit2 +
                    "," + DocumentLine.MeasurementUnit3 +
                    "," + DocumentLine.AlterQty +
                    "," + DocumentLine.AlterMeunID +
                    "," + DocumentLine.PriceListId +
                    "," + DocumentLine.TotalGrossValue +
                    "," + DocumentLine.AfterDiscNetValue +
                    "," + DocumentLine.AfterDiscVATValue +
                    "," + DocumentLine.VATIncluded +
                    "," + DocumentLine.ServerGetPriceEnabled +
                    "," + DocumentLine.PriceIncludesVAT +
                    "," + DocumentLine.NetValue +
                    "," + DocumentLine.NetVATValue +
                    "," + DocumentLine.TotalDiscountValue +
                    "," + DocumentLine.ContractId +
                    "," + DocumentLine.ItemAlterCodeId +
                    "," + DocumentLine.AlterCode +
                    "," + DocumentLine.CollectionLineId +
                    "," + DocumentLine.CustomerItemCollId +
                    "," + DocumentLine.CustomerItemCollNum +
                    "," + DocumentLine.PriceRefersTo +
                    "," + DocumentLine.PriceListRuleId +
                    "," + DocumentLine.PriceListVersionId +
                    "," + DocumentLine.StringField1 +
                    "," + DocumentLine.StringField2+
                    "," + DocumentLine.StringField3+
                    "," + DocumentLine.StringField4+
                    "," + DocumentLine.StringField5+
                    "," + DocumentLine.StringField6+
                    "," + DocumentLine.StringField7+
                    "," + DocumentLine.FloatField1+
                    "," + DocumentLine.FloatField2+
                    "," + DocumentLine.FloatField3+
                    "," + DocumentLine.FloatField4+
                    "," + DocumentLine.FloatField5+
                    "," + DocumentLine.FloatField6+
                    "," + DocumentLine.FloatField7+
                    "," + DocumentLine.LookupField1+
                    "," + DocumentLine.LookupField2+
                    "," + DocumentLine.LookupField3+
                    "," + DocumentLine.LookupField4+
                    "," + DocumentLine.LookupField5+
                    "," + DocumentLine.LookupField6+
                    "," + DocumentLine.LookupField7+
                    "," + DocumentLine.DateField1+
                    "," + DocumentLine.DateField2+
                    "," + DocumentLine.DateField3+
                    "," + DocumentLine.DateField4+
                    "," + DocumentLine.BooleanField1+
                    "," + DocumentLine.BooleanField2+
                    "," + DocumentLine.BooleanField3+
                    "," + DocumentLine.BooleanField4+
                    "," + DocumentLine.RequestAQty+
                    "," + DocumentLine.ItemNature+
                    "," + DocumentLine.ApplyDrulId+
                    "," + DocumentLine.ApplyDscnId+

                    ") " +
                    " VALUES " +
                    "(@" + DocumentLine.DocumentLineId +
                    ",@" + DocumentLine.DocumentId +
                    ",@" + DocumentLine.ItemId +
                    ",@" + DocumentLine.Price +
                    ",@" + DocumentLine.OriginalPrice +
                    ",@" + DocumentLine.DiscountPerc +
                    ",@" + DocumentLine.PaymentTerm +
                    ",@" + DocumentLine.TotalValue +
                    ",@" + DocumentLine.DiscAllowed +
                    ",@" + DocumentLine.VATPercent +
                    ",@" + DocumentLine.QuantityUnit1 +
                    ",@" + DocumentLine.QuantityUnit2 +
                    ",@" + DocumentLine.QuantityUnit3 +
                    ",@" + DocumentLine.Comment1 +
                    ",@" + DocumentLine.LineType +
                    ",@" + DocumentLine.Position +
                    ",@" + DocumentLine.MeasurementUnit1 +
                    ",@" + DocumentLine.MeasurementUnit2 +
                    ",@" + DocumentLine.MeasurementUnit3 +
                    ",@" + DocumentLine.AlterQty +
                    ",@" + DocumentLine.AlterMeunID +
                    ",@" + DocumentLine.PriceListId +
                    ",@" + DocumentLine.TotalGrossValue +
                    ",@" + DocumentLine.AfterDiscNetValue +
                    ",@" + DocumentLine.AfterDiscVATValue +
                    ",@" + DocumentLine.VATIncluded +
                    ",@" + DocumentLine.ServerGetPriceEnabled +
                    ",@" + DocumentLine.PriceIncludesVAT +
                    ",@" + DocumentLine.NetValue +
                    ",@" + DocumentLine.NetVATValue +
                    ",@" + DocumentLine.TotalDiscountValue +
                    ",@" + DocumentLine.ContractId +
                    ",@" + DocumentLine.ItemAlterCodeId +
                    ",@" + DocumentLine.AlterCode +
                    ",@" + DocumentLine.CollectionLineId +
                    ",@" + DocumentLine.CustomerItemCollId +
                    ",@" + DocumentLine.CustomerItemCollNum +
                    ",@" + DocumentLine.PriceRefersTo +
                    ",@" + DocumentLine.PriceListRuleId +
                    ",@" + DocumentLine.PriceListVersionId +
                    ",@" + DocumentLine.StringField1 +
                    ",@" + DocumentLine.StringField2+
                    ",@" + DocumentLine.StringField3+
                    ",@" + DocumentLine.StringField4+
                    ",@" + DocumentLine.StringField5+
                    ",@" + DocumentLine.StringField6+
                    ",@" + DocumentLine.StringField7+
                    ",@" + DocumentLine.FloatField1+
                    ",@" + DocumentLine.FloatField2+
                    ",@" + DocumentLine.FloatField3+
                    ",@" + DocumentLine.FloatField4+
                    ",@" + DocumentLine.FloatField5+
                    ",@" + DocumentLine.FloatField6+
                    ",@" + DocumentLine.FloatField7+
                    ",@" + DocumentLine.LookupField1+
                    ",@" + DocumentLine.LookupField2+
                    ",@" + DocumentLine.LookupField3+
                    ",@" + DocumentLine.LookupField4+
                    ",@" + DocumentLine.LookupField5+
                    ",@" + DocumentLine.LookupField6+
                    ",@" + DocumentLine.LookupField7+
                    ",@" + DocumentLine.DateField1+
                    ",@" + DocumentLine.DateField2+
                    ",@" + DocumentLine.DateField3+
                    ",@" + DocumentLine.DateField4+
                    ",@" + DocumentLine.BooleanField1+
                    ",@" + DocumentLine.BooleanField2+
                    ",@" + DocumentLine.BooleanField3+
                    ",@" + DocumentLine.BooleanField4+
                    ",@" + DocumentLine.RequestAQty+
                    ",@" + DocumentLine.ItemNature+
                    ",@" + DocumentLine.ApplyDrulId+
                    ",@" + DocumentLine.ApplyDscnId+
                    ")";
    /**
     * Keyed on DocumentId, not DocumentLineId, so it removes every line of one document at once
     * rather than a single line. With zero matching rows it deletes nothing and raises no error.
     */
    public static final String SQL_DOC_LINE_DELETE =
            "delete from DocumentLines " +
                    "where " + DocumentLine.DocumentId + " = @" + DocumentLine.DocumentId;

}
