/*
 * Pairs a cursor row with a quantity and two extra discount amounts. The row and quantity can be
 * replaced after construction, while both discounts are fixed once the object is created.
 */
package gr.dorbeno.sfa.documents.order;

import gr.dorbeno.sfa.db.cursor.CursorRow;

import java.math.BigDecimal;

public class RowDataWithQty {

    private CursorRow data;
    private BigDecimal quantity;
    private final BigDecimal extraDiscount;
    private final BigDecimal extraDiscount2;

    public RowDataWithQty(CursorRow data, BigDecimal quantity) {
        // The shorter constructor sets both extra discounts to BigDecimal.ZERO rather than null,
        // so callers can do arithmetic on them without null checks.
        this(data, quantity, BigDecimal.ZERO, BigDecimal.ZERO);
    }

    public RowDataWithQty(CursorRow data, BigDecimal quantity, BigDecimal extraDiscount, BigDecimal extraDiscount2) {
        this.data = data;
        this.quantity = quantity;
        this.extraDiscount = extraDiscount;
        this.extraDiscount2 = extraDiscount2;
    }

    public CursorRow getData() {
        return data;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public void setData(CursorRow data) {
        this.data = data;
    }

    public void setQuantity(BigDecimal quantity) {
        this.quantity = quantity;
    }

    public BigDecimal getExtraDiscount() {
        return extraDiscount;
    }

    public BigDecimal getExtraDiscount2() {
        return extraDiscount2;
    }
}
