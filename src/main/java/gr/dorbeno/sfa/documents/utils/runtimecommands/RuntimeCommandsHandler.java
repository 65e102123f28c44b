/*
 * Applies a document's user-defined commands to its order lines. The only command handled is
 * CUSTOM_PRICE_LIST. It runs only when its pricelist-name parameter matches the price list code
 * assigned to the header's customer and company, which is looked up once at construction. The
 * discount percent comes from a line column or from a query bound to the header row. The
 * calculation order and method for the discount type come from DiscountCalculationOrder. The
 * result is stored as a LineDiscountDetails on the line's store item, and store listeners are
 * notified.
 */
package gr.dorbeno.sfa.documents.utils.runtimecommands;

import android.text.TextUtils;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.SFA;
import gr.dorbeno.sfa.commands.appcommands.NewDocumentCommand;
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.db.utils.SingleLineQueryResult;
import gr.dorbeno.sfa.documents.order.OrderManager;
import gr.dorbeno.sfa.documents.order.store.OrderStore;
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand;
import gr.dorbeno.sfa.utils.NumberExtKt;
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver;
import gr.dorbeno.sfa.utils.databindings.columnbrowser.RowColumnBrowser;
import gr.dorbeno.sfa.utils.store.ChangeType;
import gr.dorbeno.sfa.utils.store.iteminfo.LineDiscountDetails;

import java.math.BigDecimal;

/**
 * RuntimeCommandHandler provides methods for running specific user defined commands of a document.
 */

public class RuntimeCommandsHandler {
    /**
     * Command name matched in applyToLine; the other constants are the parameter keys read from
     * that action.
     */
    private final static String CUSTOM_PRICE_LIST = "CUSTOM_PRICE_LIST";
    private final static String PRICELIST_NAME = "pricelist-name";
    private final static String PERCENT_COLUMN = "percent-column";
    private final static String PERCENT_QUERY = "percent-query";
    private final static String DISCOUNT_TYPE = "discount-type";

    private final NewDocumentCommand mCommand;
    private final OrderStore mStore;
    private final OrderManager mOrderManager;
    private final CursorRow mHeaderRow;
    /**
     * Null when the price list lookup throws, in which case no CUSTOM_PRICE_LIST action ever
     * matches.
     */
    private final String mPricelistName;

    public RuntimeCommandsHandler(OrderManager orderManager, OrderStore store, CursorRow headerRow) {
        this.mStore = store;
        this.mOrderManager = orderManager;
        this.mCommand = orderManager.getCommand();
        this.mHeaderRow = headerRow;
        // Must come after mHeaderRow is assigned, because the lookup reads the customer and
        // company from the header row.
        this.mPricelistName = getCurrentPriceListName();
    }

    /**
     * Runs the user defined commands of this document on the given line
     * @param row - the cursor row of the line being processed
     */
    public void applyToLine(CursorRow row) {
        // Actions run in list order; null actions, actions without a command and unknown command
        // names are skipped.
        for (ContextAction action : mCommand.getActions()) {
            if (action != null && action.command != null) {
                switch (action.command) {
                    case CUSTOM_PRICE_LIST: applyPriceListDiscount(action, row); break;
                }
            }
        }
    }

    private void applyPriceListDiscount(ContextAction action, CursorRow row) {
        // Any exception, including the discounts_error thrown by assignDiscountToLine, is caught
        // and printed here, so the line is left unchanged and nothing reaches the caller.
        try {
            String pricelistName = action.getParamValue(PRICELIST_NAME);
            String percentColumnRef = action.getParamValue(PERCENT_COLUMN);
            String percentQueryRef = null;
            PassedParamForCommand percentQueryParam = action.get(PERCENT_QUERY);
            if (percentQueryParam != null) {
                percentQueryRef = percentQueryParam.text;
            }
            int discountType = NumberExtKt.intFromObject(action.getParamValue(DISCOUNT_TYPE));

            // A null mPricelistName never equals the parameter, so no discount is applied when the
            // header lookup failed.
            if (!pricelistName.equals(mPricelistName)) {
                return;
            }

            BigDecimal discountPercent = getDiscountPercent(row, percentColumnRef, percentQueryRef);
            // compareTo ignores scale, so both 0 and 0.00 count as zero, which equals would not.
            if (discountPercent == null || discountPercent.compareTo(BigDecimal.ZERO) == 0) {
                return; // discount is zero no need to set anything
            }

            assignDiscountToLine(row, discountType, discountPercent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private String getCurrentPriceListName() {
        try {
            String priceListNameQuery = "SELECT pl.Code name\n" +
                    "FROM PriceLists pl\n" +
                    "INNER JOIN PriceListAssignments pla ON pla.PriceListId=pl.PriceListId\n" +
                    "AND pla.CustomerId='" + mHeaderRow.getString("o.CustomerId") + "' and pl.CompanyId = '" + mHeaderRow.getString("CompanyId") + "'";
            // Reads the name column of the single-line result; any failure yields null.
            return new SingleLineQueryResult().executeQuery(priceListNameQuery, "name").getString();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns null unless exactly one row matches the type and company; assignDiscountToLine turns
     * that null into an exception.
     */
    private DiscountInfo getDiscountInfo(String companyId, int discountType) {
        String queryString = "SELECT * FROM DiscountCalculationOrder WHERE DiscountTypeId='" + discountType + "' and CompanyId = '" + companyId + "' ";
        SingleLineQueryResult result = new SingleLineQueryResult().executeQuery(queryString, "CalculationOrder", "MethodTypeId");
        if (result.getCount() == 1) {
            DiscountInfo discountInfo = new DiscountInfo();
            discountInfo.order = NumberExtKt.intFromObject(result.getString("CalculationOrder"));
            discountInfo.method = NumberExtKt.intFromObject(result.getString("MethodTypeId"));
            return discountInfo;
        }
        return null;
    }

    private BigDecimal getDiscountPercent(CursorRow row, String percentColumnRef, String percentQueryRef) {
        // A non-empty column reference wins, and the query is consulted only when it is empty.
        if (!TextUtils.isEmpty(percentColumnRef)) {
            return row.getBigDecimal(percentColumnRef, 2);
        }
        if (!TextUtils.isEmpty(percentQueryRef)) {
            // Placeholders in the query are resolved from the header row, not from the line row.
            percentQueryRef = DataBindingResolver.resolveEverything(percentQueryRef,
                    new RowColumnBrowser(mHeaderRow));
            SingleLineQueryResult slResult = new SingleLineQueryResult().executeQuery(percentQueryRef);
            if (slResult.getCount() == 1) {
                String resultAsString = slResult.getString();
                if (!TextUtils.isEmpty(resultAsString)) {
                    // Non-numeric text throws NumberFormatException, which applyPriceListDiscount
                    // catches.
                    return new BigDecimal(resultAsString);
                }
            }
        }
        return null;
    }

    private void assignDiscountToLine(CursorRow row, int discountType, BigDecimal discountPercent) throws Exception{
        DiscountInfo discountInfo = getDiscountInfo(mHeaderRow.getString("companyid"), discountType);
        if (discountInfo == null) {
            throw new Exception(SFA.getApplication().getString(R.string.discounts_error));
        }
        LineDiscountDetails lineDiscountDetails = new LineDiscountDetails();
        lineDiscountDetails.setDiscountTypeId(discountType);
        lineDiscountDetails.setDiscountPercent(discountPercent);
        lineDiscountDetails.setExecutionOrder(discountInfo.order);
        lineDiscountDetails.setDiscountSource(discountInfo.method);
        lineDiscountDetails.setDocumentId(mOrderManager.getDocumentId());
        lineDiscountDetails.setDiscountKind(1);
        lineDiscountDetails.setDiscountValue(BigDecimal.ZERO);
        lineDiscountDetails.setDiscountVATValue(BigDecimal.ZERO);

        // The map is keyed by discount type, so a second discount of the same type on this line
        // replaces the first.
        mStore.getOrderItemFromData(row).getLineDiscountData().getDiscountDetails().put(discountType, lineDiscountDetails);
        // The CHANGE notification lets store listeners pick up the new line discount.
        mStore.notifyListeners(ChangeType.CHANGE, row.getStoreItemData());
    }

    /**
     * Pair of values read from one DiscountCalculationOrder row: the execution order and the
     * discount source method.
     */
    private class DiscountInfo {
        int order;
        int method;
    }


}
