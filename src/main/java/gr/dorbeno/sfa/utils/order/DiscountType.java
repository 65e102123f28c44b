/*
 * Maps numeric discount type codes to enum constants, each with a Greek display description.
 * fromInt converts a code to a constant, and toInt returns the code.
 */
package gr.dorbeno.sfa.utils.order;

public enum DiscountType {
    NONE(-1, "Καμία"),
    ZONE_DISCOUNT(1, "Έκπτωση ζώνης"),
    ITEM_DISCOUNT(2, "Είδους"),
    PAYMENT_TERM(3, "Όρου πληρωμής"),
    CUST_ITEM_DISCOUNT(7, "Πελάτη-είδους"),
    CONTRACT_DISCOUNT(9, "Συμβολαίου"),
    EXTRA1_DISCOUNT(25, "1η πρόσθετη έκπτωση"),
    EXTRA2_DISCOUNT(26, "2η πρόσθετη έκπτωση"),
    FROM_COMMERCIAL_POLICY(30, "Eμπορικής πολιτικής - Γραμμή"),
    TRADER_DISCOUNT(51, "Συναλλασσόμενου"),
    HEADER_DISCOUNT(102, "Επικεφαλίδας εγγραφής"),
    COMMERCIAL_POLICY_LINE(80, "Εμπορικής πολιτικής - Επικεφαλίδα"),
    LINE_ENTRY(10, "Γραμμής"),
    TRADER_ITEM_DISCOUNT(8, "ίδους συναλλασσόμενου"),
    /**
     * This constant shares code 7 with CUST_ITEM_DISCOUNT. Because fromInt scans in declaration
     * order, fromInt(7) returns CUST_ITEM_DISCOUNT and never this constant.
     */
    ITEM_CUSTOMER_CATEGORIES_1(7, "Κατηγορίες πελάτη ή/και είδους"),
    ITEM_CUSTOMER_CATEGORIES_2(35, "Κατηγορίες Είδους/Πελάτη-Προμηθευτή 2"),
    ITEM_CUSTOMER_CATEGORIES_3(36, "Κατηγορίες Είδους/Πελάτη-Προμηθευτή 3"),
    ITEM_CUSTOMER_CATEGORIES_4(37, "Κατηγορίες Είδους/Πελάτη-Προμηθευτή 4"),
    ITEM_CUSTOMER_CATEGORIES_5(38, "Κατηγορίες Είδους/Πελάτη-Προμηθευτή 5"),
    PRICELIST_DISCOUNT(4, "Τιμοκατάλογου")

    ;

    /**
     * Codes are neither ascending nor unique, so ordinal() and declaration position say nothing
     * about them.
     */
    private final int type;
    private final String description;

    DiscountType(int type, String description) {
        this.type = type;
        this.description = description;
    }

    /**
     * Does a linear search over values() in declaration order and returns the first match, or NONE
     * for an unknown code. For example, fromInt(5) gives NONE, and fromInt(-1) also gives NONE
     * through NONE's own code.
     */
    public static DiscountType fromInt(int type) {
        for (DiscountType t : DiscountType.values()) {
            if (type == t.type) {
                return t;
            }
        }
        return NONE;
    }

    public int toInt() {
        return this.type;
    }

    public String getDescription() {
        return this.description;
    }

}
