/*
 * Holds the column names and SQL for UseItemBalance, a table of item quantity and value movements
 * per document line and warehouse. SQL_INITIALIZE_USE seeds the table from a caller-supplied
 * query. SQL_USE_DELETE and SQL_USE_INSERT rewrite one document's lines, and the two modifier
 * queries read the sign to apply for a document type.
 */
package gr.dorbeno.sfa.documents.data;

public final class UseItemBalance
{
    public static final String DocumentId = "DocumentId";
    public static final String Quantity = "Quantity";
    public static final String Value = "Value";
    public static final String ReturnQuantity = "ReturnQuantity";
    public static final String ReturnValue = "ReturnValue";
    public static final String WarehouseId = "WarehouseId";
    public static final String ItemCompanyId = "ItemCompanyId";
    public static final String DocumentLineId = "DocumentLineId";
    public static final String CreateDate = "CreateDate";
    public static final String InitialLoad = "InitialLoad";
    public static final String DocTypeId = "DocTypeId";

    /**
     * These ids are the same literals the modifier queries below filter on: ValueId appears in
     * SQL_LOAD_VALUE_MODIFIER and QuantityId in SQL_LOAD_QUANTITY_MODIFIER.
     */
    private static final String ValueId = "a2a9fbc7-37aa-41e0-83a6-d2b0ea9a12fa";
    private static final String QuantityId = "34b9702a-be5d-4628-8785-ec57b9473c41";
    public static final String QuantityColumn = "QuantityUnit1";
    public static final String ValueColumn = "TotalValue";

    public static final String SQL_CLEAR_USE = "DELETE FROM UseItemBalance";
    /**
     * The {{QUERY}} token must be replaced with a query that returns WarehouseId, ItemCompanyId
     * and Load columns. Each result row becomes one row with zero movement, whose InitialLoad is
     * Load, or 0 when Load is null.
     */
    public static final String SQL_INITIALIZE_USE = "INSERT INTO UseItemBalance (" +
            "DocumentId, " +
            "WarehouseId, " +
            "ItemCompanyId, " +
            "DocumentLineId, " +
            "Quantity, " +
            "Value, " +
            "ReturnQuantity, " +
            "ReturnValue," +
            "InitialLoad," +
            "CreateDate) " +
            "SELECT " +
            "'00000000-0000-0000-0000-000000000000', " +
            "WarehouseId , " +
            "ItemCompanyId, " +
            "'00000000-0000-0000-0000-000000000000', " +
            "0, " +
            "0 ," +
            "0 , " +
            "0 , " +
            "coalesce(Load,0) , " +
            "0 " +
            "FROM ({{QUERY}})";

    /**
     * Marks the text to search for when substituting the subquery into SQL_INITIALIZE_USE.
     */
    public static final String SUB_QUERY = "{{QUERY}}";

    /**
     * Clears all lines of one document, so a document's lines can be deleted and then inserted
     * again.
     */
    public static final String SQL_USE_DELETE = "DELETE FROM UseItemBalance WHERE DocumentId = @DocumentId";

    /**
     * Writes one line through ten named parameters, and a row that hits an existing key is
     * replaced.
     */
    public static final String SQL_USE_INSERT ="INSERT OR REPLACE INTO UseItemBalance (" +
            "DocumentId," +
            "WarehouseId," +
            "ItemCompanyId," +
            "DocumentLineId," +
            "Quantity," +
            "Value," +
            "ReturnQuantity," +
            "ReturnValue," +
            "InitialLoad," +
            "CreateDate) " +
            "VALUES (" +
            "@DocumentId," +
            "@WarehouseId," +
            "@ItemCompanyId," +
            "@DocumentLineId," +
            "@Quantity," +
            "@Value," +
            "@ReturnQuantity," +
            "@ReturnValue," +
            "@InitialLoad," +
            "@CreateDate)";

    public static final String SQL_LOAD_QUANTITY_MODIFIER = "SELECT ItemTransVariableSign * -1 "
            + " FROM DocTypeItemTransTypes dtitt"
            +"   inner join DocTypes dtp on dtp.DocTypeId = dtitt.DocTypeId and dtp.CompanyId = '@CompanyId' "
            +" JOIN ItemTransTypes itt ON dtitt.ItemTransTypeId = ITT.ItemTransTypeId"
            +"   JOIN TypeVariables tv on itt.ItemTransTypeId = tv.ItemTransTypeID "
            +" WHERE dtitt.LineType=1 and dtitt.ItemNature=1 and dtitt.DocTypeId = '@DocTypeId' "
            +" AND tv.ItemTransVariableId  = '34b9702a-be5d-4628-8785-ec57b9473c41' ";

    /**
     * Uses the same filter as the quantity query but selects the value variable and returns the
     * sign unchanged, so a sign of 1 returns 1.
     */
    public static final String SQL_LOAD_VALUE_MODIFIER = "SELECT ItemTransVariableSign  "
            + " FROM DocTypeItemTransTypes dtitt"
            +"   inner join DocTypes dtp on dtp.DocTypeId = dtitt.DocTypeId and dtp.CompanyId = '@CompanyId'" 
            +"   JOIN ItemTransTypes itt ON dtitt.ItemTransTypeId = ITT.ItemTransTypeId"
            +"   JOIN TypeVariables tv on itt.ItemTransTypeId = tv.ItemTransTypeID "
            +" WHERE dtitt.LineType=1 and dtitt.ItemNature=1 and dtitt.DocTypeId = '@DocTypeId'"
        +"    AND tv.ItemTransVariableId  = 'a2a9fbc7-37aa-41e0-83a6-d2b0ea9a12fa' ";
}
