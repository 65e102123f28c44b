/*
 * Holds the column names and SQL for UseCustomerBalance, a running record of each customer's
 * debit, credit and balance. SQL_CLEAR_USE empties the table, and SQL_INITIALIZE_USE seeds one row
 * per CustomerBalances row. After that, each of the two insert statements appends a row for one
 * document, building on that customer's highest-AC row. The clear and seed must run first so that
 * the chain starts from the stored balances.
 */
package gr.dorbeno.sfa.documents.data;

public final class UseCustomerBalance
{
    /**
     * Acts as a sequence number: seeded rows get 0, and each later insert takes the current
     * maximum plus one.
     */
    public static final String AC = "AC";
    public static final String DocumentId = "DocumentId";
    public static final String DocumentDate = "DocumentDate";
    public static final String Credit = "Credit";
    public static final String Debit = "Debit";
    public static final String Balance = "Balance";
    public static final String PreviousBalance = "PreviousBalance";
    public static final String CustomerId = "CustomerId";
    public static final String DocTypeId = "DocTypeId";
    public static final String UnsetRecBill = "UnsetRecBill";
    public static final String UnsetRecBillThird = "UnsetRecBillThird";
    public static final String SQL_CLEAR_USE = "DELETE FROM UseCustomerBalance";
    
    /**
     * Gives every seeded row AC 0, one constant DocumentId and the current UTC time as text.
     * PreviousBalance and Balance both copy the stored Balance, so the first per-document insert
     * starts from that value.
     */
    public static final String SQL_INITIALIZE_USE = "INSERT INTO UseCustomerBalance ("
           + "AC, DocumentId, DocumentDate, CustomerId, "
           + "PreviousBalance, Debit, Credit, Balance, "
           + "UnsetRecBill,UnsetRecBillThird) "
           + "SELECT 0, '00000000-0000-0000-0000-000000000000', strFTime('%Y-%m-%dT%H:%M:%S', datetime('now')), CustomerId, "
           + "Balance, Debit, Credit, Balance, "
           + "UnsetRecBill, UnsetRecBillThird FROM CustomerBalances";

    /**
     * Appends a snapshot for a row of Documents. The join to UseCustomerBalance skips the
     * document's own earlier row, and ORDER BY AC DESC LIMIT 1 keeps the customer's latest other
     * snapshot, or zeros when there is none. For the trader variable that feeds the debit column,
     * the document total times its sign is added. If the document cancels another one, the
     * cancelled document's financial header line total times its own sign is subtracted. Credit
     * follows the same pattern, and Balance adds the debit change and subtracts the credit change.
     * Example: prior balance 100, debit 50 and credit 20, plus a total of 30 with sign 1 on the
     * debit variable and no cancelled document, gives debit 80, credit 20 and balance 130, stored
     * by printf as text such as 80.000000.
     */
    public static final String SQL_USE_INSERT_FROM_DOCUMENTS = "INSERT OR REPLACE INTO UseCustomerBalance ("
       + "AC, DocumentId, DocumentDate, CustomerId, "
       + "PreviousBalance, Debit, Credit, Balance, "
       + "UnsetRecBill,UnsetRecBillThird) "
           +" SELECT ( SELECT ifNull(MAX(AC), 0) + 1 FROM UseCustomerBalance ) AS AC,"
           +"        d.DocumentId,"
           +"       d.DocumentDate,"
           +"        d.CustomerId,"
           +"        ifNull(ucb.balance, 0) AS PreviousBalance,"
           +"        printf('%f', ifNull(ucb.debit, 0)" 
           +"            + (d.TotalValue * ifNull(ttv.TraderTransVariableSign, 0) * (CASE WHEN lower(ttv.TraderTransVariableId) = '59188bba-3dda-427c-b1c2-080eb08e6dc9' THEN 1 ELSE 0 END))"
           +"            - (ifNull(fdl.TotalValue,0)  *  ifNull(fttv.TraderTransVariableSign,0)  * (case when lower(fttv.TraderTransVariableId)= '59188bba-3dda-427c-b1c2-080eb08e6dc9' then 1 else 0 end))"
           +"        ) debit,"
           +"        printf('%f', ifNull(ucb.credit, 0)" 
           +"            + (d.TotalValue * ifNull(ttv.TraderTransVariableSign, 0) * (CASE WHEN lower(ttv.TraderTransVariableId) = '4575329f-709c-4cb5-9040-6d0b0a5c5ca5' THEN 1 ELSE 0 END))"
           +"            - (ifNull(fdl.TotalValue ,0) *  ifNull(fttv.TraderTransVariableSign,0) * (case when lower(fttv.TraderTransVariableId) = '4575329f-709c-4cb5-9040-6d0b0a5c5ca5' then 1 else 0 end))" 
           +"         ) credit,"
           +"        printf('%f', ifNull(ucb.balance, 0)" 
           +"            + ((d.TotalValue * ifNull(ttv.TraderTransVariableSign, 0) * (CASE WHEN lower(ttv.TraderTransVariableId) = '59188bba-3dda-427c-b1c2-080eb08e6dc9' THEN 1 ELSE 0 END))" 
           +"            - (ifNull(fdl.TotalValue,0)  *  ifNull(fttv.TraderTransVariableSign,0)  * (case when lower(fttv.TraderTransVariableId)= '59188bba-3dda-427c-b1c2-080eb08e6dc9' then 1 else 0 end))" 
           +"            - (d.TotalValue * ifNull(ttv.TraderTransVariableSign, 0) * (CASE WHEN lower(ttv.TraderTransVariableId) = '4575329f-709c-4cb5-9040-6d0b0a5c5ca5' THEN 1 ELSE 0 END))" 
           +"            + (ifNull(fdl.TotalValue ,0) *  ifNull(fttv.TraderTransVariableSign,0) * (case when lower(fttv.TraderTransVariableId) = '4575329f-709c-4cb5-9040-6d0b0a5c5ca5' then 1 else 0 end)))" 
           +"        ) Balance,"
           +"       ifNull(ucb.UnsetRecBill, 0),"
           +"        ifNull(ucb.UnsetRecBillThird, 0)"
           +"   FROM Documents d"
           +"        LEFT JOIN DocTypes dt ON dt.DocTypeId = d.DocumentTypeId"
           +"        LEFT JOIN UseCustomerBalance ucb ON d.CustomerId = ucb.CustomerId AND ucb.DocumentId != d.DocumentId"
           +"        LEFT JOIN Documents cd on cd.DocumentId = d.CancelledDocumentId"
           +"        LEFT JOIN FinDocuments fd on fd.FinDocumentId = cd.FinDocumentId"
           +"        LEFT JOIN FinDocumentLines fdl ON fd.FinDocumentId = fdl.FinDocumentId AND fdl.IsHeader = 1"
           +"       LEFT JOIN FinDocTraderTransTypes fdtt on fdtt.FinDocTypeId = fd.FinDocumentTypeId"
           +"       LEFT JOIN TraderTypeVariables ttv ON dt.TraderTransTypeId = ttv.TraderTransTypeID"
           +"              AND ttv.TraderTransVariableId IN ('59188bba-3dda-427c-b1c2-080eb08e6dc9' ,'4575329f-709c-4cb5-9040-6d0b0a5c5ca5') "
           +"       LEFT JOIN TraderTypeVariables fttv ON fdtt.TraderTransTypeId = fttv.TraderTransTypeID"
           +"              AND fttv.TraderTransVariableId IN ('59188bba-3dda-427c-b1c2-080eb08e6dc9' ,'4575329f-709c-4cb5-9040-6d0b0a5c5ca5') " 
           +" WHERE d.DocumentId = @DocumentId ORDER BY ucb.AC DESC  limit 1";

    /**
     * Applies the same chaining to a FinDocuments row. The customer and total come from its header
     * line (IsHeader = 1), and the sign comes from the trader transaction type linked to its
     * financial document type. Balance is the prior balance plus the formatted debit change minus
     * the formatted credit change, and SQLite turns those printf texts back into numbers for the
     * arithmetic. Example: prior balance 130 and a total of 40 with sign 1 on the credit variable
     * leave debit unchanged, raise credit by 40 and give balance 130 + (0 - 40) = 90.
     */
    public static final String SQL_USE_INSERT_FROM_FIN_DOCUMENTS = "INSERT OR REPLACE INTO UseCustomerBalance ("
            + "AC, DocumentId, DocumentDate, CustomerId, "
            + "PreviousBalance, Debit, Credit, Balance, "
            + "UnsetRecBill,UnsetRecBillThird) "
            +"SELECT (SELECT ifNull(MAX(AC),0)+1 FROM UseCustomerBalance) as AC, d.finDocumentId,d.DocumentDate, fdl.CustomerId "
            +", ifNull(ucb.balance,0) as PreviousBalance"
            +"        , printf('%f',ifNull(ucb.debit,0) + (fdl.TotalValue  *  ifNull(ttv.TraderTransVariableSign,0)  * (case when lower(ttv.TraderTransVariableId)= '59188bba-3dda-427c-b1c2-080eb08e6dc9' then 1 else 0 end) )) debit" 
            +"        , printf('%f',ifNull(ucb.credit,0) + (fdl.TotalValue  *  ifNull(ttv.TraderTransVariableSign,0) * (case when lower(ttv.TraderTransVariableId) = '4575329f-709c-4cb5-9040-6d0b0a5c5ca5' then 1 else 0 end) )) credit"
            +"        , ifNull(ucb.balance,0)"
            +"        + ("
            +"       printf('%f',(fdl.TotalValue  *  ifNull(ttv.TraderTransVariableSign,0)  * (case when lower(ttv.TraderTransVariableId)= '59188bba-3dda-427c-b1c2-080eb08e6dc9' then 1 else 0 end) ))" 
            +"        - printf('%f',(fdl.TotalValue  *  ifNull(ttv.TraderTransVariableSign,0) * (case when lower(ttv.TraderTransVariableId) = '4575329f-709c-4cb5-9040-6d0b0a5c5ca5' then 1 else 0 end) ))" 
            +"       ) Balance"
            +"       , ifNull(ucb.UnsetRecBill,0) , ifNull(ucb.UnsetRecBillThird,0) "
            +"  FROM FinDocuments d "
            +"  LEFT JOIN FinDocumentLines fdl ON d.finDocumentId = fdl.finDocumentId AND fdl.IsHeader = 1 "
            +"  LEFT JOIN UseCustomerBalance ucb on fdl.CustomerId = ucb.CustomerId and ucb.DocumentId != d.finDocumentId "
            +"  LEFT JOIN FinDocTraderTransTypes fdtt on fdtt.FinDocTypeId = d.FinDocumentTypeId "
            +"  LEFT JOIN TraderTypeVariables ttv ON fdtt.TraderTransTypeId = ttv.TraderTransTypeID " 
            +"         AND ttv.TraderTransVariableId IN ('59188bba-3dda-427c-b1c2-080eb08e6dc9' ,'4575329f-709c-4cb5-9040-6d0b0a5c5ca5') " 
            +" WHERE d.finDocumentId = @DocumentId  ORDER BY ucb.AC DESC   LIMIT 1";
}
