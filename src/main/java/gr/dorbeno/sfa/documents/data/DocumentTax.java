/*
 * Holds the DocumentTaxes column names as string constants, plus the SQL that writes and clears
 * rows of that table. Both statements use SQLite named parameters, so each @Name placeholder is
 * bound under the same name as its column constant.
 */
package gr.dorbeno.sfa.documents.data;

public class DocumentTax {
    public static final String TaxesLineId = "TaxesLineId";
    public static final String TradeEntryId = "TradeEntryId";
    public static final String DocumentLineId = "DocumentLineId";
    public static final String FinAccId = "FinAccId";
    public static final String FinAccLineType = "FinAccLineType";
    public static final String TransactionValue = "TransactionValue";
    public static final String ExChTetxID = "ExChTetxID";
    public static final String ExChVatcID = "ExChVatcID";
    public static final String ExChVATPerc = "ExChVATPerc";
    public static final String ExChVATValue = "ExChVATValue";
    public static final String SubjectValue = "SubjectValue";
    public static final String DocumentId = "DocumentId";

    /**
     * Lists twelve columns and twelve @ placeholders in the same order. With INSERT OR REPLACE, a
     * row that collides with an existing key replaces that row instead of failing.
     */
    public static final String SQL_DOC_TAX_INSERT = "INSERT OR REPLACE INTO DocumentTaxes ( "
            + "TaxesLineId,"
            + "TradeEntryId,"
            + "DocumentLineId,"
            + "FinAccId,"
            + "FinAccLineType,"
            + "TransactionValue,"
            + "ExChTetxID,"
            + "ExChVatcID,"
            + "ExChVATPerc,"
            + "ExChVATValue,"
            + "SubjectValue,"
            + "DocumentId)"
            + " values "
            + "(@TaxesLineId, "
            + "@TradeEntryId, "
            + "@DocumentLineId , "
            + "@FinAccId,"
            + "@FinAccLineType, "
            + "@TransactionValue, "
            + "@ExChTetxID, "
            + "@ExChVatcID, "
            + "@ExChVATPerc,"
            + "@ExChVATValue, "
            + "@SubjectValue, "
            + "@DocumentId)";

    /**
     * Removes every tax row of one document in a single statement, so a document's taxes can be
     * cleared before its new rows are inserted.
     */
    public static final String SQL_DOC_TAX_DELETE = "delete from DocumentTaxes where DocumentId = @DocumentId";
}
