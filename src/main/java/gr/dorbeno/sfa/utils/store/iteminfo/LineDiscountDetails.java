/*
 * Serializable holder for one line discount: a document id, four int codes, a percent, a value and
 * a VAT value, each with a plain getter and setter. No value is checked, converted or computed
 * from another. The ints start at 0 and the other fields at null until set.
 */
package gr.dorbeno.sfa.utils.store.iteminfo;

import java.io.Serializable;
import java.math.BigDecimal;

public class LineDiscountDetails implements Serializable {
    /**
     * Serializable needs every field to be serializable; String, int and BigDecimal all are, so
     * any new field must be too.
     */
    private String documentId;
    private int discountTypeId;
    /**
     * Kept as given; nothing here sorts by this order or checks it.
     */
    private int executionOrder;
    private int discountKind;
    private int discountSource;
    /**
     * The three BigDecimal amounts stay null until set, so callers must set them or check for null
     * before doing arithmetic.
     */
    private BigDecimal discountPercent;
    private BigDecimal discountValue;
    private BigDecimal discountVATValue;

    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    public int getDiscountTypeId() {
        return discountTypeId;
    }

    public void setDiscountTypeId(int discountTypeId) {
        this.discountTypeId = discountTypeId;
    }

    public int getExecutionOrder() {
        return executionOrder;
    }

    public void setExecutionOrder(int executionOrder) {
        this.executionOrder = executionOrder;
    }

    public int getDiscountKind() {
        return discountKind;
    }

    public void setDiscountKind(int discountKind) {
        this.discountKind = discountKind;
    }

    public int getDiscountSource() {
        return discountSource;
    }

    public void setDiscountSource(int discountSource) {
        this.discountSource = discountSource;
    }

    public BigDecimal getDiscountPercent() {
        return discountPercent;
    }

    public void setDiscountPercent(BigDecimal discountPercent) {
        this.discountPercent = discountPercent;
    }

    public BigDecimal getDiscountValue() {
        return discountValue;
    }

    public void setDiscountValue(BigDecimal discountValue) {
        this.discountValue = discountValue;
    }

    public BigDecimal getDiscountVATValue() {
        return discountVATValue;
    }

    public void setDiscountVATValue(BigDecimal discountVATValue) {
        this.discountVATValue = discountVATValue;
    }
}
