/*
 * Names the columns of the DocumentDiscounts table and builds two statements from them. One is an
 * INSERT OR REPLACE of one discount row through @ parameters; the other deletes every discount of
 * one document.
 */
package gr.dorbeno.sfa.documents.data;

public class DocumentDiscount {

    /**
     * Column names of the DocumentDiscounts table
     */
    public static final String DocDiscountId = "DocDiscountId";
    public static final String DiscountTypeId = "DiscountTypeId";
    /**
     * DocumentId is the only key of the delete, so it covers discounts that carry a DocumentLineId
     * as well as those without one.
     */
    public static final String DocumentId = "DocumentId";
    public static final String DocumentLineId = "DocumentLineId";
    public static final String ExecutionOrder = "ExecutionOrder";
    public static final String DiscountPercent = "DiscountPercent";
    public static final String DiscountKind = "DiscountKind";
    public static final String DiscountSource = "DiscountSource";
    public static final String DiscountVATValue = "DiscountVATValue";
    public static final String DiscountValue = "DiscountValue";
    /**
     * Filters only on DocumentId, so it removes every discount row of the document in one
     * statement. With zero matches it simply deletes nothing.
     */
    public static final String SQL_DOC_DISCOUNT_DELETE =
            "delete from DocumentDiscounts where " + DocumentId + " = @" + DocumentId;
    /**
     * Writes all ten names declared above, listing ten columns then ten placeholders in the same
     * order. A new column must go into both lists at the same position. DiscountValue and
     * DiscountVATValue appear without the class prefix, which works the same way because they are
     * declared above.
     */
    public static final String SQL_DOC_DISCOUNT_INSERT =
            "INSERT OR REPLACE INTO DocumentDiscounts " +
                    "( " + DocumentDiscount.DocDiscountId +
                    "," + DocumentDiscount.DocumentId +
                    "," + DocumentDiscount.DocumentLineId +
                    "," + DocumentDiscount.DiscountTypeId +
                    "," + DocumentDiscount.ExecutionOrder +
                    "," + DocumentDiscount.DiscountKind +
                    "," + DocumentDiscount.DiscountSource +
                    "," + DocumentDiscount.DiscountPercent +
                    "," + DiscountValue +
                    "," + DiscountVATValue +
                    ") " +
                    "values " +
                    "(@" + DocumentDiscount.DocDiscountId +
                    ", @" + DocumentDiscount.DocumentId +
                    ", @" + DocumentDiscount.DocumentLineId +
                    " , @" + DocumentDiscount.DiscountTypeId +
                    ",@" + DocumentDiscount.ExecutionOrder +
                    ", @" + DocumentDiscount.DiscountKind +
                    ", @" + DocumentDiscount.DiscountSource +
                    ", @" + DocumentDiscount.DiscountPercent +
                    ",@" + DiscountValue +
                    ", @" + DiscountVATValue + "" +
                    ")";

}
