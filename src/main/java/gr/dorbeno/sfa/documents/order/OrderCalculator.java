/*
 * Computes the pricing values of one order line and writes them back into that line's cursor row.
 * The values are the quantity in the chosen unit, VAT percent, unit price, net, VAT and gross
 * values, discounts, and the after-discount totals; the item is then pushed into the store. Header
 * discounts are delegated to a HeaderDiscountCalculator, which holds a reference back to this
 * instance. Most setters copy their value both here and into that header calculator. The retail
 * flag comes from a DocTypes lookup keyed by document type and company, and is cached until
 * clear(), so both must be set before the first line is calculated.
 */
package gr.dorbeno.sfa.documents.order;

import android.content.Context;

import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.db.utils.SingleLineQueryResult;
import gr.dorbeno.sfa.documents.order.discounts.CalculatorUtils;
import gr.dorbeno.sfa.documents.order.discounts.DiscountCalculator;
import gr.dorbeno.sfa.documents.order.discounts.HeaderDiscountCalculator;
import gr.dorbeno.sfa.documents.order.store.OrderStore;
import gr.dorbeno.sfa.documents.order.store.OrderStoreItem;
import gr.dorbeno.sfa.utils.NumberExtKt;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class OrderCalculator {

    private final Context mContext;
    private final HeaderDiscountCalculator headerDiscountCalculator;
    private OrderStore mStore;
    private String mDocumentId;
    private String mCustomerId;
    private String mContractId;
    private String mCompanyId;
    private String mCompanySiteId;
    private String mDocumentTypeId;
    private String mPaymentTermId;
    private String mCustomerSiteId;
    /**
     * True when the document type's EntryKind is 20 or more; retail prices are then treated as
     * VAT-inclusive, which changes every net/VAT split below.
     */
    private boolean isRetail;
    /**
     * Guards the DocTypes lookup so it runs once; only clear() resets it, so changing the document
     * type or company alone does not trigger a new lookup.
     */
    private boolean retailCalculated;
    /**
     * Scale for unit prices, while valueDecs is the scale for amounts; all rounding is HALF_UP.
     */
    private int priceDecs = 3;
    private int valueDecs = 2;

    OrderCalculator(Context context) {
        mContext = context;
        headerDiscountCalculator = new HeaderDiscountCalculator(context);
        headerDiscountCalculator.setLineCalculator(this);
    }

    OrderCalculator setCustomerId(String customerId) {
        mCustomerId = customerId;
        headerDiscountCalculator.setCustomerId(customerId);
        return this;
    }

    public OrderCalculator setStore(OrderStore store) {
        mStore = store;
        return this;
    }

    OrderCalculator setCustomerSiteId(String customerSiteId) {
        mCustomerSiteId = customerSiteId;
        headerDiscountCalculator.setCustomerSiteId(customerSiteId);
        return this;
    }

    OrderCalculator setDocumentId(String documentId) {
        mDocumentId = documentId;
        headerDiscountCalculator.setDocumentId(documentId);
        return this;
    }

    OrderCalculator setPaymentTermId(String paymentTermId) {
        mPaymentTermId = paymentTermId;
        headerDiscountCalculator.setPaymentTerm(paymentTermId);
        return this;
    }

    OrderCalculator setContractId(String contractId) {
        mContractId = contractId;
        headerDiscountCalculator.setContract(contractId);
        return this;
    }

    OrderCalculator setCompanyId(String companyId) {
        mCompanyId = companyId;
        headerDiscountCalculator.setCompany(companyId);
        return this;
    }

    OrderCalculator setPriceDecs(int priceDecs) {
        this.priceDecs = priceDecs;
        return this;
    }

    /**
     * Only valueDecs is forwarded to the header calculator; priceDecs stays local to unit price
     * rounding.
     */
    OrderCalculator setValueDecs(int valueDecs) {
        this.valueDecs = valueDecs;
        headerDiscountCalculator.setValueDecs(valueDecs);
        return this;
    }

    OrderCalculator setCompanySiteId(String companySiteId) {
        mCompanySiteId = companySiteId;
        headerDiscountCalculator.setCompanySite(companySiteId);
        return this;
    }

    /**
     * Not forwarded to the header calculator; it is used only by calculateIsRetail.
     */
    OrderCalculator setDocumentTypeId(String documentTypeId) {
        mDocumentTypeId = documentTypeId;
        return this;
    }

    /**
     * navigates through an orderstoreitem and calculates the lines and sets the needed fields such as prices etc,
     */
    private void calculateLine(OrderStoreItem item) {
        // Resolved lazily because isRetail decides both which site's VAT status is read and how
        // prices are converted.
        if (!retailCalculated) {
            calculateIsRetail();
        }
        // Picks the quantity column matching the line's unit, comparing ids case-insensitively.
        // For example, if QuantityMeasurementUnitId equals MeasurementUnitBId, QuantityUnit2 is
        // used and PriceReferTo becomes 2. A null or unmatched unit falls back to unit 1.
        CursorRow row = item.getData().getSourceRow();
        String quantityMeasurementUnitId = row.getString("QuantityMeasurementUnitId");
        int priceReferTo;

        BigDecimal quantity;
        //Prepei na vroume poia monada metrisis exoyme
        if (quantityMeasurementUnitId == null || quantityMeasurementUnitId.equalsIgnoreCase(row.getString("MeasurementUnitAId"))) {
            //Einai h monada diahrissis h symbolikh monada metrisis sinepws quantity1
            priceReferTo = 1;
            quantity = NumberExtKt.bigDecimalFromObject(row.get("QuantityUnit1"), 3);
        } else if (quantityMeasurementUnitId.equalsIgnoreCase(row.getString("MeasurementUnitBId"))) {
            //H monada metrisis sti quantity einai h deyteri                 priceReferTo allazei
            priceReferTo = 2;
            quantity = NumberExtKt.bigDecimalFromObject(row.get("QuantityUnit2"), 3);
        } else if (quantityMeasurementUnitId.equalsIgnoreCase(row.getString("MeasurementUnitCId"))) {
            //H monada metrisis sti quantity einai h tritis                  allazei kai se auto to case
            priceReferTo = 3;
            quantity = NumberExtKt.bigDecimalFromObject(row.get("QuantityUnit3"), 3);
        } else {
            //panta exoyme symbolikh monada metrisis san default oi parapanw symperilifthikan gia clarity
            priceReferTo = 1;
            quantity = NumberExtKt.bigDecimalFromObject(row.get("QuantityUnit1"), 3);
        }

        String vatTypeId = row.getString("VatTypeId");

        row.put("PriceReferTo", priceReferTo);

        // Computed before the unit price; calculateUnitPrice asks again, but once the percent is
        // cached on the store item, both calls return the same value.
        BigDecimal vatPercent = calculateVatPercent(vatTypeId, row);
        row.put("VATPercent", vatPercent);

        BigDecimal unitPrice = calculateUnitPrice(item, row);
        row.put("Price", unitPrice);
        row.put("VATIncluded", isRetail ? 1 : 0);

        // Example with price 10.000, quantity 3 and VAT 24: non-retail gives net 30.00 and
        // NetVATValue 7.20. Retail gives net 30.00*100/124 = 24.19 and VAT 5.81. TotalGrossValue
        // stays 30.00 in both cases.
        BigDecimal netValue = calculateNetValue(isRetail, unitPrice, vatPercent, quantity);
        row.put("NetValue", netValue);

        BigDecimal netVATValue = calculateNetVATValue(netValue, vatPercent);
        row.put("NetVATValue", netVATValue);

        BigDecimal totalGrossValue = calculateTotalGrossValue(unitPrice, quantity);
        row.put("TotalGrossValue", totalGrossValue);

        // A fresh DiscountCalculator is built for each line from the current ids and retail flag;
        // the discount percent is derived from the discount value and the gross value.
        DiscountCalculator discountCalculator = new DiscountCalculator(mContext, mStore, mDocumentId,mCustomerId,mContractId,mCompanyId, mCompanySiteId, isRetail);
        BigDecimal totalDiscountValue = discountCalculator.calculateTotalDiscountValue(row, totalGrossValue, vatPercent);
        row.put("TotalDiscountValue", totalDiscountValue);
        // Also kept on the item so code holding the item can read it without the row.
        item.totalLineDiscountValue = totalDiscountValue;

        BigDecimal totalDiscountPercent = discountCalculator.calculateTotalDiscountPercent(row, totalDiscountValue, totalGrossValue);
        row.put("DiscountPerc", totalDiscountPercent);

        BigDecimal hundred = new BigDecimal(100);
        if (isRetail) { //retail prices include VAT, so the net value is extracted from the discounted gross value

            // Retail example: gross 30.00 minus discount 5.00 gives TotalValue 25.00 and net
            // 25.00*100/124 = 20.16. VAT is then taken as 25.00 - 20.16 = 4.84, so net plus VAT
            // equals the total exactly.
            BigDecimal afternetvalue = totalGrossValue.subtract(totalDiscountValue).multiply(hundred).divide(hundred.add(vatPercent), valueDecs, RoundingMode.HALF_UP);
            row.put("AfterDiscNetValue", afternetvalue);
            BigDecimal totalvalue = totalGrossValue.subtract(totalDiscountValue).setScale(valueDecs, RoundingMode.HALF_UP);
            row.put("TotalValue", totalvalue);
            BigDecimal afterdiscvatvalue = totalvalue.subtract(afternetvalue).setScale(valueDecs, RoundingMode.HALF_UP);
            row.put("AfterDiscVATValue", afterdiscvatvalue);

        } else {
            // Non-retail example: 25.00 after discount with VAT 24 gives VAT 6.00 and TotalValue
            // 31.00; here the total is built upward from net plus VAT.
            BigDecimal afternetvalue = totalGrossValue.subtract(totalDiscountValue).setScale(valueDecs, RoundingMode.HALF_UP);
            row.put("AfterDiscNetValue", afternetvalue);
            BigDecimal afterdiscvatvalue = calculateVatValue(afternetvalue, vatPercent);
            row.put("AfterDiscVATValue", afterdiscvatvalue);
            BigDecimal totalvalue = afternetvalue.add(afterdiscvatvalue).setScale(valueDecs, RoundingMode.HALF_UP);
            row.put("TotalValue", totalvalue);
        }

    }

    /**
     * Any PriceIncludesVAT value other than "0" counts as included; a null column falls back to
     * the document's retail flag.
     */
    private boolean isVatIncludedForLine(CursorRow row) {
        String vatIncluded = row.getString("PriceIncludesVAT");
        return vatIncluded != null ? !vatIncluded.equals("0") : this.isRetail;
    }

    /**
     * Entry point for one line; the row is fully recalculated before the store is updated with it.
     */
    public void performLineCalculations(OrderStoreItem storeItem) {
        calculateLine(storeItem);
        CalculatorUtils.updateStore(mStore, storeItem);
    }

    /**
     * Re-applies the current ids right before the run, so the header calculator works with the
     * same values as the line calculations.
     */
    void performHeaderCalculations() {
        if (headerDiscountCalculator != null) {
            headerDiscountCalculator.setPaymentTerm(mPaymentTermId);
            headerDiscountCalculator.setContract(mContractId);
            headerDiscountCalculator.setCompany(mCompanyId);
            headerDiscountCalculator.setCompanySite(mCompanySiteId);
            headerDiscountCalculator.setCustomerId(mCustomerId);
            headerDiscountCalculator.setCustomerSiteId(mCustomerSiteId);
            headerDiscountCalculator.performHeaderCalculations(mStore);
        }
    }

    // escapes single quotes so a value can be placed safely inside a quoted SQL literal
    private static String sqlValue(String value) {
        // Single quotes are doubled, and String.valueOf turns a null value into the text "null".
        return String.valueOf(value).replace("'", "''");
    }

    private void calculateIsRetail() {//check if document is retail
        // Without a document type, isRetail keeps its current value and retailCalculated stays
        // false, so the lookup is retried on the next line.
        if (mDocumentTypeId == null) {
            return;
        }
        // The document type is matched case-insensitively, while the company id must match
        // exactly.
        String sql = "select EntryKind from DocTypes where lower(DocTypeId)=lower('" + sqlValue(mDocumentTypeId) + "') and CompanyId = '" + sqlValue(mCompanyId) + "'";

        int entryKind = new SingleLineQueryResult().executeQuery(sql, "EntryKind").getInt(0);
        isRetail = entryKind >= 20;
        retailCalculated = true;
    }

    /**
     * The percent is first turned into a rate at valueDecs scale, and the product is then rounded
     * again; for example, 24.00 gives 0.24, so 25.00 yields 6.00.
     */
    private BigDecimal calculateVatValue(BigDecimal before, BigDecimal vatPerc) {
        //before * vatPerc\100
        return before.multiply(vatPerc.divide(new BigDecimal(100), RoundingMode.HALF_UP).setScale(valueDecs, RoundingMode.HALF_UP)).setScale(valueDecs, RoundingMode.HALF_UP);
    }

    /**
     * Rounds price times quantity to valueDecs first; for retail it then divides by (100 +
     * VAT)/100 and rounds a second time.
     */
    private BigDecimal calculateNetValue(boolean isRetail, BigDecimal unitPrice, BigDecimal vatPercent, BigDecimal qty) {
        //unitprice * qty
        BigDecimal netvalue = unitPrice.multiply(qty).setScale(valueDecs, RoundingMode.HALF_UP);

        if (isRetail) {//retail prices include VAT, so the VAT part is removed
            BigDecimal hundred = new BigDecimal(100);
            netvalue = netvalue.multiply(hundred).divide(hundred.add(vatPercent), RoundingMode.HALF_UP).setScale(valueDecs, RoundingMode.HALF_UP);
        }

        return netvalue;
    }

    private BigDecimal calculateNetVATValue(BigDecimal netValue, BigDecimal vatPercent) {
        BigDecimal hundred = new BigDecimal(100);
        return netValue.multiply(vatPercent).divide(hundred, RoundingMode.HALF_UP).setScale(valueDecs, RoundingMode.HALF_UP);
    }

    private BigDecimal calculateTotalGrossValue(BigDecimal unitPrice, BigDecimal quantity) {
        return unitPrice.multiply(quantity).setScale(valueDecs, RoundingMode.HALF_UP);
    }

    private BigDecimal calculateUnitPrice(OrderStoreItem storeItem, CursorRow linerow) {
        // The price is recomputed only once per item, and only if there is no OriginalPrice or it
        // still equals Price; a price that differs from the original is returned untouched.
        boolean hasorgprice = linerow.get("OriginalPrice") != null;

        BigDecimal originalPrice = linerow.getBigDecimal("OriginalPrice", priceDecs);
        BigDecimal price = linerow.getBigDecimal("Price", priceDecs);

        if (!storeItem.isUnitPriceCalculated && (!hasorgprice || originalPrice.equals(price))) {

            boolean vatIncludedForLine = isVatIncludedForLine(linerow);

            if (hasorgprice) {
                price = originalPrice;
            }

            BigDecimal vatPercent = calculateVatPercent(linerow.getString("VatTypeId"), linerow);
            linerow.put("VATPercent", vatPercent);

            BigDecimal hundred = new BigDecimal(100);

            // Brings the price to the document's convention. A retail document with a
            // VAT-exclusive 10.000 at 24 gives 12.400; a non-retail document with a VAT-inclusive
            // 12.400 gives 10.000.
            if (isRetail) {
                if (!vatIncludedForLine) {
                    price = price.multiply(vatPercent.add(hundred)).divide(hundred, RoundingMode.HALF_UP).setScale(priceDecs, RoundingMode.HALF_UP);
                }
            } else {
                if (vatIncludedForLine) {
                    price = price.multiply(hundred).divide(hundred.add(vatPercent), RoundingMode.HALF_UP).setScale(priceDecs, RoundingMode.HALF_UP);
                }
            }

            storeItem.isUnitPriceCalculated = true;
            // When no original existed, the converted price becomes OriginalPrice; an existing
            // original is written back unchanged.
            if (!hasorgprice)
                linerow.put("OriginalPrice", price);
            else
                linerow.put("OriginalPrice", originalPrice);
        }

        return price;
    }

    /**
     * Uses the percent cached on the store item when present. Otherwise it reads the VAT status
     * from the customer site (non-retail) or the company site (retail), then the percentage
     * assigned to that status and the item's VAT type, matching both case-insensitively. Any query
     * failure yields 0.
     */
    private BigDecimal calculateVatPercent(String vatCategory, CursorRow row) {

        BigDecimal vatPercent;
        float percentage;

        OrderStoreItem orderItem = mStore.getOrderItemFromData(row);
        if (orderItem == null || orderItem.VATPercent == null) {
            String vatStatusId;
            if (!isRetail) {
                String sql = "select VATStatusId from CustomerSites\n" + "where CustomerSiteId = '" + sqlValue(mCustomerSiteId) + "'";
                vatStatusId = new SingleLineQueryResult().executeQuery(sql, "VATStatusId").getString();
            } else {
                String sql = "select SiteVATStatusId from CompanySites\n" + "where CompanySiteId = '" + sqlValue(mCompanySiteId) + "'";
                vatStatusId = new SingleLineQueryResult().executeQuery(sql, "SiteVATStatusId").getString();
            }

            String sql = "select Percentage from VatAssignments va\n" +
                         "inner join VatCategories vc on lower(va.VatCategoryId)=lower(vc.VatCategoryId)\n" +
                         "where lower(ItemVatTypeId)=lower('" + sqlValue(vatCategory) + "') and lower(SiteVatStatusId)=lower('" + sqlValue(vatStatusId) + "')";
            try {
                percentage = new SingleLineQueryResult().executeQuery(sql, "Percentage").getFloat(0);
            } catch (Exception e) {
                percentage = 0;
            }

            // The float result is converted at valueDecs scale, and it is cached only when the row
            // maps to a store item.
            vatPercent = NumberExtKt.bigDecimalFromObject(percentage, valueDecs);
            if (orderItem != null)
                orderItem.VATPercent = vatPercent;

        } else
            vatPercent = orderItem.VATPercent;
        return vatPercent;
    }

    /**
     * Forces the next line calculation to repeat the retail lookup; call it after changing the
     * document type or company.
     */
    public void clear() {
        retailCalculated = false;
    }
}
