/*
 * Describes the FinDocumentLines table. Its string constants give column or parameter names,
 * INSERT_QUERY writes one line through named parameters, and the nested EType enum maps integer
 * codes to four constants that each have a display label. Most constants equal their field names.
 * BankId and Provider hold different values, and TradeEntryIds and Comments do not appear in
 * INSERT_QUERY.
 */
package gr.dorbeno.sfa.documents.data;

import android.util.SparseArray;

public class FinDocumentLine {
    public static final String FinDocumentLineId = "FinDocumentLineId";
    public static final String FinDocumentId = "FinDocumentId";
    public static final String CustomerId = "CustomerId";
    public static final String CustomerSiteId = "CustomerSiteId";
    public static final String TraderId = "TraderId";
    public static final String TraderSiteId = "TraderSiteId";
    public static final String Position = "Position";
    public static final String IsHeader = "IsHeader";
    public static final String FundAccountId = "FundAccountId";
    public static final String TotalValue = "TotalValue";
    public static final String HeaderEntity = "HeaderEntity";
    public static final String EntityType = "EntityType";
    public static final String BillNum = "BillNum";
    public static final String BillDueDate = "BillDueDate";
    /**
     * The value is BillBankId, which is the column and parameter name in INSERT_QUERY, not the
     * field name.
     */
    public static final String BankId = "BillBankId";
    public static final String CrCaId = "CrCaId";
    public static final String CreditCardNum = "CreditCardNum";
    public static final String TradeEntryId = "TradeEntryId";
    public static final String TradeEntryIds = "TradeEntryIds";
    public static final String EfpId = "EfpId";
    public static final String EftTransId = "EftTransId";
    public static final String TxnDateTime = "TxnDateTime";
    public static final String CreditCardInstNo = "CreditCardInstNo";

    public static final String TransactionId = "TransactionId";
    public static final String Provider = "POSProvider";

    public static final String WebProvider = "WebProvider";
    public static final String Comments = "Comments";
    public static final String PaymentType = "PaymentType";


    public static final String WorkPostId = "WorkPostId";
    public static final String VoidId = "VoidId";
    public static final String RefundId = "RefundId";
    public static final String FdslID1 = "FdslID1";

    /**
     * Names thirty columns and thirty @ placeholders in matching order. SQLite stores NULL for any
     * placeholder left unbound, and a key conflict replaces the existing line.
     */
    public static final String INSERT_QUERY = "INSERT OR REPLACE INTO FinDocumentLines (FinDocumentLineId," +
            "FinDocumentId," +
            "CustomerId," +
            "CustomerSiteId," +
            "TraderId," +
            "TraderSiteId," +
            "Position," +
            "IsHeader," +
            "FundAccountId," +
            "TotalValue," +
            "HeaderEntity," +
            "EntityType," +
            "BillNum," +
            "BillDueDate," +
            "BillBankId," +
            "CrCaId," +
            "CreditCardNum," +
            "TransactionId," +
            "EfpId," +
            " EftTransId, " +
            "TxnDateTime, " +
            "POSProvider, " +
            "WebProvider, " +
            "CreditCardInstNo, " +
            "TradeEntryId, " +
            "WorkPostId, " +
            "VoidId, " +
            "RefundId, " +
            "FdslID1, " +
            "PaymentType) " +
            "values " +
            "(@FinDocumentLineId," +
            "@FinDocumentId," +
            "@CustomerId," +
            "@CustomerSiteId," +
            "@TraderId," +
            "@TraderSiteId," +
            "@Position," +
            "@IsHeader," +
            "@FundAccountId," +
            "@TotalValue," +
            "@HeaderEntity," +
            "@EntityType," +
            "@BillNum," +
            "@BillDueDate," +
            "@BillBankId," +
            "@CrCaId," +
            "@CreditCardNum," +
            "@TransactionId," +
            "@EfpId," +
            "@EftTransId," +
            "@TxnDateTime," +
            "@POSProvider," +
            "@WebProvider," +
            "@CreditCardInstNo," +
            "@TradeEntryId," +
            "@WorkPostId," +
            "@VoidId," +
            "@RefundId," +
            "@FdslID1," +
            "@PaymentType)";

    /**
     * Each constant carries its own integer code, so the code identifies the kind and the ordinal
     * does not. For example, Cash has code 5 but ordinal 1.
     */
    public enum EType {
        BankAccount(6),
        Cash(5),
        Credit(8),
        Cheque(9);


        /**
         * Maps each code to its constant and is filled once, when the enum class initializes.
         */
        private static final SparseArray<EType> values = new SparseArray<EType>();
        static {
            // Enum constants are built before this static block runs, so values() is complete
            // here. If two constants shared a code, the map would keep only the later one.
            for (EType v : EType.values()) {
                values.put(v.getValue(), v);
            }
        }
        private final int value;
        public int getValue() {
            return value;
        }
        /**
         * Overloads the generated valueOf(String) with a lookup by code. SparseArray.get returns
         * null for a code with no constant, such as 7, so callers must handle null.
         */
        public static EType valueOf(int value) {
            return values.get(value);
        }

        EType(int value) {
            this.value = value;
        }

        /**
         * Compares by code rather than by identity and returns a fixed Greek label for each of the
         * four constants.
         */
        public String asString() {
            if (value == Cash.value)
                return "Μετρητά";
            else if (value == Cheque.value)
                return "Αξιόγραφο";
            else if (value == Credit.value)
                return "Πιστωτική";
            else if (value == BankAccount.value)
                return "Τραπ. λογ.";

            return "Άγνωστο";
        }
    }
}
