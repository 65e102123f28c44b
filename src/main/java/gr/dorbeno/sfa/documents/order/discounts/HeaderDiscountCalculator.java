/*
 * Applies order-level (header) discounts to the lines of an OrderStore and then rolls the per-line
 * amounts back up into the store's header discount data. Back-office percents are read from SQLite
 * and cached in headerDiscounts until a setter changes the id they depend on. They are written as
 * LineDiscountDetails on each discount-allowed line, and a user-entered header discount is then
 * spread over the same lines in proportion to their AfterDiscNetValue. After each change the
 * injected OrderCalculator recalculates the lines. Rounding leftovers go to the line with the
 * largest net value, and VAT is rebalanced per VAT rate. The setters and setLineCalculator must be
 * called before performHeaderCalculations, which runs all steps in a fixed order.
 */
package gr.dorbeno.sfa.documents.order.discounts;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gr.dorbeno.sfa.db.MainDBHelper;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.db.cursor.CursorUtils;
import gr.dorbeno.sfa.db.cursor.storeutils.StoreItemData;
import gr.dorbeno.sfa.documents.order.OrderCalculator;
import gr.dorbeno.sfa.documents.order.store.OrderStore;
import gr.dorbeno.sfa.documents.order.store.OrderStoreItem;
import gr.dorbeno.sfa.modules.translations.Localization;
import gr.dorbeno.sfa.utils.errors.ErrorReporter;
import gr.dorbeno.sfa.utils.order.DiscountType;
import gr.dorbeno.sfa.utils.store.ChangeType;
import gr.dorbeno.sfa.utils.store.Store;
import gr.dorbeno.sfa.utils.store.StoreItem;
import gr.dorbeno.sfa.utils.store.iteminfo.LineDiscountDetails;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static gr.dorbeno.sfa.utils.NumberExtKt.bigDecimalFromObject;
import static java.math.BigDecimal.ZERO;
import static java.math.RoundingMode.HALF_UP;

/**
 * Holds the lookup keys of the current document; the percents looked up with them stay cached
 * across calls to performHeaderCalculations.
 */
public class HeaderDiscountCalculator {

	private final Context mContext;
	private String mPaymentTermId;
	private String mContractId;
	private String mCompanySiteId;
	private String mCompanyId;
	private String mCustomerId;
	private String mCustomerSiteId;
	private String mDocumentId;
	/**
	 * Must be set through setLineCalculator before performHeaderCalculations, because every
	 * discount step calls performLineCalculations on it.
	 */
	private OrderCalculator mLineCalculator;
	/**
	 * Scale used for every amount and percent read or rounded here; it stays 0 until setValueDecs
	 * is called.
	 */
	private int mValueDecs;
	
	/**
	 * Per-instance cache of the looked-up percents; a null entry means "not loaded yet" and makes
	 * the matching getter query the database again.
	 */
	private final HeaderDiscounts headerDiscounts = new HeaderDiscounts();

	public HeaderDiscountCalculator(Context context) {
		this.mContext = context;
	}

	/**
	 * The order matters: back-office header discounts are applied and the lines recalculated
	 * first, so that the user discount is based on AfterDiscNetValue that already includes them.
	 * VAT is rebalanced and the store totals rebuilt only after every line value is final.
	 */
	public void performHeaderCalculations(OrderStore store) {
		calculateStoreTotalGrossAndNet(store);
		calculateAndSplitTotalHeaderDiscount(store);
		// The user step runs only when the store holds a HEADER_DISCOUNT entry with a percent of
		// zero or more; a zero percent leads to that entry being removed further down.
		if (store.getHeaderDiscountData().getDiscountDetails().size() > 0
				&& store.getHeaderDiscountData().getDiscountDetails().get(DiscountType.HEADER_DISCOUNT.toInt()) != null
				&& store.getHeaderDiscountData().getDiscountDetails().get(DiscountType.HEADER_DISCOUNT.toInt()).getDiscountPercent().doubleValue() >= 0) {
			BigDecimal[] totals = calculateStoreTotalGrossAndNetWithHeaderDiscount(store);
			calculateAndSplitTotalHeaderDiscountFromUser(store, totals[0], totals[1]);
		}
		fixVatPartitioning(store);
		sumHeaderDiscountsFromLines(store);
	}

	/**
	 * Used in calculateAndSplitTotalHeaderDiscountFromUser to calculate the total gross and net value to be used as reference for the discount calculation.
	 * calculateStoreTotalGrossAndNet() does not take into account the header discount.
	 *
	 * @param store
	 * @return an array containing the total gross and net value respectively
	 */
	private BigDecimal[] calculateStoreTotalGrossAndNetWithHeaderDiscount(OrderStore store) {

		// Despite the name, this total is the sum of AfterDiscNetValue over discount-allowed
		// lines, after line and back-office discounts.
		BigDecimal totalGross = BigDecimal.ZERO;
		for (OrderStoreItem stored : getDiscountAllowedItems(store)) {
			totalGross = totalGross.add(stored.getData().getBigDecimal("AfterDiscNetValue", mValueDecs));
		}

		LineDiscountDetails headerDiscountDetails = store.getHeaderDiscountData().getDiscountDetails().get(DiscountType.HEADER_DISCOUNT.toInt());
		BigDecimal headerDiscount = ZERO;
		if (headerDiscountDetails != null) {
			// Kind 1 is treated as a percentage, which is turned into an amount and written back
			// into the details; any other kind uses the stored amount as is. Example with 2
			// decimals: 10% of 200.00 gives 20.00, and the method returns {200.00, 180.00}.
			if (headerDiscountDetails.getDiscountKind() == 1) {
				headerDiscount = headerDiscountDetails.getDiscountPercent()
						.multiply(totalGross)
						.divide(new BigDecimal(100), HALF_UP)
						.setScale(mValueDecs, HALF_UP);
				headerDiscountDetails.setDiscountValue(headerDiscount);
			} else {
				headerDiscount = headerDiscountDetails.getDiscountValue();
			}
		}

		BigDecimal totalNet = totalGross.subtract(headerDiscount);
		return new BigDecimal[]{totalGross, totalNet};
	}

	/**
	 * Used in performHeaderCalculations() to calculate the total gross and net value to be used as reference for the discount calculation.
	 *
	 * @param store
	 */
	private void calculateStoreTotalGrossAndNet(OrderStore store) {
		// Only lines with LineType 1 are considered.
		ArrayList<OrderStoreItem> orderStoredItems = store.getOrderStoredItems();

		BigDecimal totalGross = new BigDecimal(0);
		BigDecimal totalNet = new BigDecimal(0);
		BigDecimal sumGrossAfterLineDiscounts = new BigDecimal(0);
		for (OrderStoreItem orderStoreItem : orderStoredItems) {
			StoreItemData storeItemData = orderStoreItem.getData();
			int lineType = storeItemData.getInt("LineType");
			if (lineType != 1) {
				continue;
			}

			BigDecimal grossTotalValue = bigDecimalFromObject(storeItemData.get("TotalGrossValue"), mValueDecs);
			totalGross = totalGross.add(grossTotalValue);

			// The first time a line is seen, its TotalDiscountValue is cached on the item, and
			// later calls reuse that field instead of reading the data again.
			if (orderStoreItem.totalLineDiscountValue == null) {
				BigDecimal totalDiscountValue = bigDecimalFromObject(storeItemData.get("TotalDiscountValue"), mValueDecs);
				orderStoreItem.totalLineDiscountValue = totalDiscountValue;
			}

			sumGrossAfterLineDiscounts = sumGrossAfterLineDiscounts.add(
					bigDecimalFromObject(grossTotalValue.subtract(orderStoreItem.totalLineDiscountValue), mValueDecs));

			BigDecimal afterDiscNetValue = bigDecimalFromObject(storeItemData.get("AfterDiscNetValue"), mValueDecs);
			totalNet = totalNet.add(afterDiscNetValue);
		}
	}

	/**
	 * Used in performHeaderCalculations() to apply the header discounts defined in the back office on the items
	 *
	 * @param store
	 */
	private void calculateAndSplitTotalHeaderDiscount(OrderStore store) {
		// Both the helper and the database are closed when the method ends, so the percent lookups
		// below must happen inside this block.
		try (MainDBHelper mainDBaseHelper = new MainDBHelper(mContext)) {
			try (SQLiteDatabase db = mainDBaseHelper.getReadableDatabase()){
				// The discount order rows are loaded once per store and cached on it; a store that
				// already holds them, even an empty list, skips the query.
				if (store.getHeaderDiscountsCursor() == null) {
					// Rows of the document's company and of system companies are returned, limited
					// to payment term and trader discounts, with non-system rows sorted before
					// system ones and then by calculation order.
					String query = "select dco.CompanyId, dco.DiscountTypeId, dco.CalculationOrder, dco.MethodTypeId" +
							"          from DiscountCalculationOrder dco " +
							"    left join companies cp ON cp.CompanyId = dco.CompanyId" +
							"      where (dco.CompanyId=? or cp.issystem)" +
							" and dco.DiscountTypeId in (" + DiscountType.PAYMENT_TERM.toInt() + ", " + DiscountType.TRADER_DISCOUNT.toInt() + ")" +
							" order by cp.isSystem, dco.CalculationOrder";
                    ArrayList<CursorRow> discounts = new ArrayList<>();
                    try (Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(mCompanyId)})) {
                        if (cursor.moveToFirst()) {
                            // Only rows whose CompanyId matches the first row's are kept. The
                            // company's own order therefore replaces the system defaults whenever
                            // it has any rows, and a null CompanyId on the first row keeps
                            // nothing.
                            String companyId = cursor.getString(cursor.getColumnIndexOrThrow("CompanyId"));
                            if (companyId != null) {
                                for (int i = 0; i < cursor.getCount(); i++) {
                                    cursor.moveToPosition(i);
                                    if (companyId.equalsIgnoreCase(cursor.getString(cursor.getColumnIndexOrThrow("CompanyId")))) {
                                        discounts.add(CursorUtils.getRow(cursor));
                                    }
                                }
                            }
                        } else {
                            // With no rows, a translated error is reported and an empty list is
                            // cached, so no back-office header discount is applied to this store.
                            ErrorReporter.reportError(Localization.INSTANCE.translate("\u0394\u03b5\u03bd \u03c5\u03c0\u03ac\u03c1\u03c7\u03bf\u03c5\u03bd \u03c0\u03bb\u03b7\u03c1\u03bf\u03c6\u03bf\u03c1\u03af\u03b5\u03c2 \u03c3\u03c7\u03b5\u03c4\u03b9\u03ba\u03ac \u03bc\u03b5 \u03c4\u03b7 \u03b4\u03b9\u03b1\u03c7\u03b5\u03af\u03c1\u03b9\u03c3\u03b7 \u03c4\u03c9\u03bd \u03b5\u03ba\u03c0\u03c4\u03ce\u03c3\u03b5\u03c9\u03bd. \u0395\u03bb\u03ad\u03b3\u03be\u03c4\u03b5 \u03c4\u03bf \u03c3\u03c9\u03c3\u03c4\u03cc \u03bf\u03c1\u03b9\u03c3\u03bc\u03cc \u03c4\u03c9\u03bd \u03c1\u03c5\u03b8\u03bc\u03af\u03c3\u03b5\u03c9\u03bd \u03ba\u03b1\u03b9 \u03c4\u03b7\u03c2 \u03c3\u03b5\u03b9\u03c1\u03ac\u03c2 \u03b5\u03c6\u03b1\u03c1\u03bc\u03bf\u03b3\u03ae\u03c2 \u03c4\u03c9\u03bd \u03b5\u03ba\u03c0\u03c4\u03ce\u03c3\u03b5\u03c9\u03bd \u03c3\u03c4\u03bf back office"));
                        }
                    }
					store.setHeaderDiscountsCursor(discounts);
				}
				for (CursorRow row : store.getHeaderDiscountsCursor()) {
					int discountTypeId = row.getInt("DiscountTypeId");
					int calculationOrder = row.getInt("CalculationOrder");
					// A zero percent skips the row entirely, and only method types 1 and 2 are
					// applied to the lines.
					BigDecimal headerDiscountPercent = getHeaderDiscountPercent(db, discountTypeId);
					if(!headerDiscountPercent.equals(new BigDecimal(0))) {
						int source = row.getInt("MethodTypeId");
						if (source == 1 || source == 2) { //TODO: Company discount
							List<OrderStoreItem> discountAllowedItems = getDiscountAllowedItems(store);
							for (OrderStoreItem orderStoredItem : discountAllowedItems) {
								if(orderStoredItem == null){
									continue;
								}
								StoreItemData storeItemData = orderStoredItem.getData();

								BigDecimal vatPercent = bigDecimalFromObject(storeItemData.get("VATPercent"), mValueDecs);
								BigDecimal afterDiscNetValue = bigDecimalFromObject(storeItemData.get("AfterDiscNetValue"), mValueDecs);
								BigDecimal hundred = new BigDecimal(100);
								// The line's discount is its AfterDiscNetValue times the percent
								// over 100, rounded to mValueDecs. For example, 50.00 at 5% gives
								// 2.50.
								BigDecimal discountValue = afterDiscNetValue
										.multiply(headerDiscountPercent)
										.divide(hundred, HALF_UP)
										.setScale(mValueDecs, HALF_UP);

								// BigDecimal.equals also compares scale, so this test only catches
								// a zero held at scale mValueDecs.
								if (headerDiscountPercent.equals(new BigDecimal(0).setScale(mValueDecs, HALF_UP))) {
									continue;
								}

								LineDiscountDetails discountRowDetail;
								// An existing entry for this discount type is reused and
								// overwritten, so running the calculation again replaces the
								// line's value instead of adding a second entry.
								if (orderStoredItem.getLineDiscountData().getDiscountDetails().containsKey(discountTypeId)) {
									discountRowDetail = orderStoredItem.getLineDiscountData().getDiscountDetails().get(discountTypeId);
								} else {
									discountRowDetail = new LineDiscountDetails();
								}

								// The VAT rate is divided by 100 and rounded to mValueDecs before
								// it is multiplied. For example, 2.50 at 24.00% gives 2.50 × 0.24
								// = 0.60.
								BigDecimal discountVATValue = discountValue
										.multiply(vatPercent.divide(hundred, HALF_UP)
												.setScale(mValueDecs, HALF_UP))
										.setScale(mValueDecs, HALF_UP);

								discountRowDetail.setDiscountTypeId(discountTypeId);
								discountRowDetail.setDiscountPercent(headerDiscountPercent);
								discountRowDetail.setExecutionOrder(calculationOrder);
								discountRowDetail.setDiscountSource(source);
								discountRowDetail.setDocumentId(mDocumentId);
								discountRowDetail.setDiscountKind(1);//TODO: Magic
								discountRowDetail.setDiscountValue(discountValue);
								discountRowDetail.setDiscountVATValue(discountVATValue);
								orderStoredItem.getLineDiscountData().getDiscountDetails().put(discountTypeId, discountRowDetail);
							}
						}
					}
				}
				// All stored lines are recalculated, including lines that got no discount, so
				// their after-discount values are current before the user discount reads them.
				for (OrderStoreItem orderStoredItem : store.getOrderStoredItems()) {
					if(orderStoredItem != null) {
						mLineCalculator.performLineCalculations(orderStoredItem);
					}
				}
			}
		}
	}

	/**
	 * Maps a discount type id to the lookup that supplies its percent; any other type yields zero.
	 */
	private BigDecimal getHeaderDiscountPercent(SQLiteDatabase database, int discountTypeId) {
		BigDecimal discount = new BigDecimal(0);
		final DiscountType discountTypeEnum = DiscountType.fromInt(discountTypeId);
		switch (discountTypeEnum) {
			case TRADER_DISCOUNT:
				discount = getTraderDiscountPercent(database);
				break;
			case PAYMENT_TERM:
				discount = getPaymentTermDiscountPercent(database);
				break;
			case CONTRACT_DISCOUNT:
				discount = getContractDiscountPercent(database);
				break;
			default:
				break;
		}
		return discount;
	}

	/**
	 * Returns the cached value when present; otherwise the first row of the query wins and is
	 * cached, and zero is cached when there is no row.
	 */
	private BigDecimal getPaymentTermDiscountPercent(SQLiteDatabase database) {

		if (headerDiscounts.getPaymentTermDiscount() != null) {
			return headerDiscounts.getPaymentTermDiscount();
		}

		//This query gets either the discount from the system, sorts the discounts returned by reverse systemCompany and returns the biggest priority
		String paymentTermQuery = "SELECT da.Discount, " +
				"          CASE WHEN (da.companyid = sys.companyid) THEN 1 ELSE 0 END AS sysCompany," +
				"          CASE WHEN (da.companysiteid = syscs.companysiteid) THEN 1 ELSE 0 END AS sysSite" +
				"      FROM discounts da" +
				" LEFT JOIN companies sys ON sys.issystem = 1" +
				" LEFT JOIN companysites syscs ON syscs.companyid = da.companyid AND " +
				" syscs.issystem = 1" +
				"    WHERE DomainId = 4" +
				"       AND ((da.CompanyId = ? AND " +
				"                (da.companysiteid =  ? OR  da.companysiteid = syscs.companysiteid) ) " +
				"            OR da.companyid = sys.companyid)" +
				"       AND PaymentTermId = ?" +
				"  ORDER BY sysCompany, sysSite";

		BigDecimal discount = BigDecimal.ZERO;
		Cursor cursor = database.rawQuery(paymentTermQuery, new String[]{
				String.valueOf(mCompanyId), String.valueOf(mCompanySiteId), String.valueOf(mPaymentTermId)});
		if (cursor.moveToFirst()) {
			// The column is read as a float and converted at scale mValueDecs, so the stored
			// percent passes through float precision.
			discount = bigDecimalFromObject(cursor.getFloat(cursor.getColumnIndexOrThrow("Discount")), mValueDecs);
		}
		cursor.close();
		headerDiscounts.setPaymentTermDiscount(discount);
		return discount;
	}

	private BigDecimal getContractDiscountPercent(SQLiteDatabase database) {
		if (headerDiscounts.getContractDiscount() != null) {
			return headerDiscounts.getContractDiscount();
		}
		BigDecimal discount = BigDecimal.ZERO;
		// The first branch matches the exact company site and is tagged 1; the second matches the
		// company's system site and is tagged 2. Ordering by the tag lets the exact site win when
		// both exist.
		String selectQuery = "select Discount, 1 a" +
				"\nfrom discounts\nwhere DomainId = 9" +
				"\nAND CompanyId = ?" +
				"\nand CompanySiteId = ?" +
				"\nand ContractId = ?" +
				"\nUNION" +
				"\nselect Discount, 2 a" +
				"\nfrom discounts\nwhere DomainId = 9" +
				"\nAND CompanyId = ?" +
				"\nAND CompanySiteId=(SELECT CompanySiteId FROM CompanySites WHERE CompanyId=? AND IsSystem=1)" +
				"\nand ContractId = ?\n" +
				"\norder by a";

		try(Cursor cursor = database.rawQuery(selectQuery, new String[]{
				String.valueOf(mCompanyId), String.valueOf(mCompanySiteId), String.valueOf(mContractId),
				String.valueOf(mCompanyId), String.valueOf(mCompanyId), String.valueOf(mContractId)})) {
			if (cursor.moveToFirst()) {
				discount = bigDecimalFromObject(cursor.getFloat(cursor.getColumnIndexOrThrow("Discount")), mValueDecs);
			}
		}
		headerDiscounts.setContractDiscount(discount);

		return discount;
	}

	private BigDecimal getTraderDiscountPercent(SQLiteDatabase database) {

		if (headerDiscounts.getTraderDiscount() != null) {
			return headerDiscounts.getTraderDiscount();
		}

		//This query gets either the discount from the system, sorts the discounts returned by reverse systemCompany and returns the biggest priority
		String customerDiscQuery = "SELECT Discount," +
				"  CASE WHEN (sys.CompanyId = d.CompanyId)" +
				" THEN 1 ELSE 0 END AS systemCompany," +
				"  CASE WHEN (sysS.CompanySiteId = d.CompanySiteId)" +
				"           THEN 1 ELSE 0 END AS systemSite," +
				"  CASE WHEN (sysC.CompanySiteId = d.CompanySiteId)" +
				"           then 1 ELSE 0 END AS systemCompanySite," +
				"  d.CustomerSiteId " +
				"FROM Discounts d " +
				" LEFT JOIN Companies sys ON sys.IsSystem = 1 " +
				" LEFT JOIN CompanySites sysS ON sysS.IsSystem = 1 and sysS.CompanyId = ? " +
				" LEFT JOIN CompanySites sysC on sysC.IsSystem = 1 AND sysC.CompanyId = sys.CompanyId " +
				"    WHERE DomainId = 3" +
				"      AND d.customerId = ?" +
				"      AND (d.customerSiteId = ? OR d.CustomerSiteId IS NULL)" +
				"      AND (d.CompanyId = ? OR d.CompanyId = sys.CompanyId)" +
				"      AND (d.CompanySiteId = ? " +
				"               OR d.CompanySiteId = sysS.CompanySiteId " +
				"               OR d.CompanySiteId = sysC.CompanySiteId)" +
				" ORDER BY systemCompany, systemSite, systemCompanySite, CustomerSiteId desc";

		BigDecimal discount = BigDecimal.ZERO;
		Cursor cursor = database.rawQuery(customerDiscQuery, new String[]{
				String.valueOf(mCompanyId), String.valueOf(mCustomerId), String.valueOf(mCustomerSiteId),
				String.valueOf(mCompanyId), String.valueOf(mCompanySiteId)});
		if (cursor.moveToFirst()) {
			discount = bigDecimalFromObject(cursor.getFloat(cursor.getColumnIndexOrThrow("Discount")), mValueDecs);
		}
		cursor.close();

		headerDiscounts.setTraderDiscount(discount);

		return discount;

	}

	public void setPaymentTerm(String paymentTermId) {
		// A different or null id clears only the cached payment term percent, so the next
		// calculation queries it again.
		if (paymentTermId == null || !paymentTermId.equals(this.mPaymentTermId)) {
			headerDiscounts.paymentTermDiscount = null;
		}
		this.mPaymentTermId = paymentTermId;
	}

	/**
	 * A different or null id clears the cached contract percent.
	 */
	public void setContract(String contractId) {
		if (contractId == null || !contractId.equals(this.mContractId)) {
			headerDiscounts.contractDiscount = null;
		}
		this.mContractId = contractId;
	}


	public void setCompanySite(String companySiteId) {
		this.mCompanySiteId = companySiteId;
	}

	public void setCompany(String companyId) {
		this.mCompanyId = companyId;
	}

	public void setCustomerId(String customerId) {
		// The trader and contract percents both depend on the customer, so both caches are cleared
		// when it changes.
		if (customerId == null || !customerId.equals(this.mCustomerId)) {
			headerDiscounts.traderDiscount = null;
			headerDiscounts.contractDiscount = null;
		}
		this.mCustomerId = customerId;
	}

	public void setCustomerSiteId(String customerSiteId) {
		// Same as setCustomerId: a new customer site clears the trader and contract caches.
		if (customerSiteId == null || !customerSiteId.equals(this.mCustomerSiteId)) {
			headerDiscounts.traderDiscount = null;
			headerDiscounts.contractDiscount = null;
		}
		this.mCustomerSiteId = customerSiteId;
	}

	public void setDocumentId(String documentId) {
		this.mDocumentId = documentId;
	}

	public void setValueDecs(int valueDecs) {
		this.mValueDecs = valueDecs;
	}

	/**
	 * Used in performHeaderCalculations() to apply header discounts on the items when a user header discount exists
	 *
	 * @param store
	 */
	private void calculateAndSplitTotalHeaderDiscountFromUser(OrderStore store, BigDecimal totalGross, BigDecimal totalHeaderDiscount) {

		// Spreads the user's header discount over the discount-allowed lines, creates or updates
		// each line's HEADER_DISCOUNT entry, then fixes rounding and recalculates those lines.
		int discountTypeId = DiscountType.HEADER_DISCOUNT.toInt();

		if (store.getHeaderDiscountData() != null
				&& store.getHeaderDiscountData().getDiscountDetails().get(DiscountType.HEADER_DISCOUNT.toInt()) != null
				&& (store.getHeaderDiscountData().getDiscountDetails().get(DiscountType.HEADER_DISCOUNT.toInt()) == null
				|| store.getHeaderDiscountData().getDiscountDetails().get(DiscountType.HEADER_DISCOUNT.toInt()).getDiscountPercent().compareTo(ZERO) != 0))
		{

			LineDiscountDetails userDiscountRowDetails = store.getHeaderDiscountData().getDiscountDetails().get(DiscountType.HEADER_DISCOUNT.toInt());

			int discountKind = userDiscountRowDetails.getDiscountKind();
			// With the arguments passed from performHeaderCalculations, this is the header
			// discount amount itself. For example, 200.00 minus 180.00 gives 20.00.
			BigDecimal storeTotalNet = totalGross.subtract(totalHeaderDiscount);

			List<OrderStoreItem> discountAllowedItems = getDiscountAllowedItems(store);
			for (OrderStoreItem orderStoredItem : discountAllowedItems) {
				if (orderStoredItem != null) {
					StoreItemData storeItemData = orderStoredItem.getData();
					BigDecimal vatPercent = bigDecimalFromObject(storeItemData.get("VATPercent"), mValueDecs);
					BigDecimal afterDiscNetValue = bigDecimalFromObject(storeItemData.get("AfterDiscNetValue"), mValueDecs);
					BigDecimal divider = new BigDecimal(100);

					// Each line gets a share proportional to its net value. With a total of 200.00
					// and a discount of 20.00, a line of 50.00 gets 50.00 × 20.00 / 200.00 = 5.00;
					// a zero total gives every line zero.
					BigDecimal discountValue = totalGross.compareTo(BigDecimal.ZERO) == 0 ?
							BigDecimal.ZERO :
							afterDiscNetValue
									.multiply(storeTotalNet)
									.divide(totalGross, HALF_UP)
									.setScale(mValueDecs, HALF_UP);

					BigDecimal discountPercent;
					try {
						// For kind 1 the user's percent is copied. Otherwise the line percent is
						// derived from its share: 5.00 × 100 / 50.00 = 10.00.
						if (discountKind == 1) { //TODO: Magic number
							discountPercent = userDiscountRowDetails.getDiscountPercent();
						} else {
							discountPercent = discountValue.multiply(divider).divide(afterDiscNetValue, HALF_UP).setScale(mValueDecs, HALF_UP);
						}
					} catch (Exception e) { // divided by zero, the discount cannot be calculated
						continue;
					}

					if (discountPercent.equals(new BigDecimal(0).setScale(mValueDecs, HALF_UP))) {
						continue;
					}

					LineDiscountDetails discountRowDetail;
					if (orderStoredItem.getLineDiscountData() != null && orderStoredItem.getLineDiscountData().getDiscountDetails() != null && orderStoredItem.getLineDiscountData().getDiscountDetails().containsKey(discountTypeId)) {
						discountRowDetail = orderStoredItem.getLineDiscountData().getDiscountDetails().get(discountTypeId);
					} else {
						discountRowDetail = new LineDiscountDetails();
					}

					BigDecimal discountVATValue = discountValue
							.multiply(vatPercent.divide(divider, HALF_UP)
									.setScale(mValueDecs, HALF_UP))
							.setScale(mValueDecs, HALF_UP);

					discountRowDetail.setDiscountTypeId(discountTypeId);
					discountRowDetail.setDiscountPercent(discountPercent);
					// User header discounts are given execution order 9999 and source 1.
					discountRowDetail.setExecutionOrder(9999);//TODO: User discount execution order
					discountRowDetail.setDiscountSource(1); //TODO: Magic
					discountRowDetail.setDocumentId(mDocumentId);
					discountRowDetail.setDiscountKind(discountKind);
					discountRowDetail.setDiscountValue(discountValue);
					discountRowDetail.setDiscountVATValue(discountVATValue);

					orderStoredItem.getLineDiscountData().getDiscountDetails().put(discountTypeId, discountRowDetail);
				}
			}
			// Per-line rounding can leave the sum short of the target; the leftover is corrected
			// on one line before the lines are recalculated.
			fixDiscountPartitioning(discountAllowedItems, storeTotalNet);
			// Perform Line Calculations
			for (OrderStoreItem orderStoredItem : discountAllowedItems) {
				if (orderStoredItem != null) {
					mLineCalculator.performLineCalculations(orderStoredItem);
				}
			}
		} else if (store.getHeaderDiscountData().getDiscountDetails().get(DiscountType.HEADER_DISCOUNT.toInt()) != null && store.getHeaderDiscountData().getDiscountDetails().get(DiscountType.HEADER_DISCOUNT.toInt()).getDiscountPercent().compareTo(ZERO) == 0) {
			// A user header discount of zero percent removes the discount from the lines and from
			// the store.
			removeHeaderDiscount(store);
		}
	}

	/**
	 * Sums the header discount amounts of the given lines and adds any difference from discountSum
	 * to one line. Example: three lines of 10.00 sharing 10.00 get 3.33 each, totalling 9.99, and
	 * the remaining 0.01 is added to the chosen line.
	 */
	private void fixDiscountPartitioning(List<OrderStoreItem> discItems, BigDecimal discountSum) {

		BigDecimal calculatedDiscSum = BigDecimal.ZERO;
		for (int i = 0; i < discItems.size(); i++) {
			OrderStoreItem orderStoreItem = discItems.get(i);
			if (orderStoreItem != null) {
				LineDiscountDetails headerDiscountDetails = orderStoreItem.getHeaderDiscountDetails();
				if (headerDiscountDetails != null) {
					calculatedDiscSum = calculatedDiscSum.add(headerDiscountDetails.getDiscountValue());
				}
			}
		}
		final BigDecimal difference = discountSum.subtract(calculatedDiscSum);
		if (difference.compareTo(BigDecimal.ZERO) == 0) {
			return;
		}

		if (!discItems.isEmpty()) {
			// The line with the largest AfterDiscNetValue is chosen. On a tie the comparator
			// prefers the higher position, so Collections.max returns the last of the equal lines.
			OrderStoreItem maxItem = Collections.max(discItems,
					(orderStoreItem1, orderStoreItem2) -> {
						StoreItemData o1 = orderStoreItem1.getData();
						StoreItemData o2 = orderStoreItem2.getData();
						int compare = o1.getBigDecimal("AfterDiscNetValue", mValueDecs).compareTo(o2.getBigDecimal("AfterDiscNetValue", mValueDecs));
						if (compare == 0) {
							return o1.getPosition() - o2.getPosition();
						}
						return compare;
					});

			// Only the amount is adjusted here; the line calculator run after this call works from
			// the updated details.
			BigDecimal headerDiscountValue = maxItem.getHeaderDiscountDetails().getDiscountValue();
			BigDecimal newHeaderDiscountValue = headerDiscountValue.add(difference);
			LineDiscountDetails details = maxItem.getHeaderDiscountDetails();
			details.setDiscountValue(newHeaderDiscountValue);
		}

	}

	private void fixVatPartitioning(OrderStore store) {

		// Each VAT rate is balanced on its own, so the VAT of every group matches its net total
		// times its rate.
		HashMap<BigDecimal, ArrayList<OrderStoreItem>> vatGroups = getVatGroups(store);
		for (Map.Entry<BigDecimal, ArrayList<OrderStoreItem>> entry : vatGroups.entrySet()) {
			fixVatPartitioning_Group(store, entry.getKey(), entry.getValue());

		}
	}

	/**
	 * Groups LineType 1 lines by their VATPercent read at scale mValueDecs, so rates that differ
	 * only beyond that scale share a group.
	 */
	private HashMap<BigDecimal, ArrayList<OrderStoreItem>> getVatGroups(OrderStore store) {
		ArrayList<OrderStoreItem> orderStoredItems = store.getOrderStoredItems();
		final HashMap<BigDecimal, ArrayList<OrderStoreItem>> vatGroupsMap = new HashMap<>();

		for (OrderStoreItem orderStoreItem : orderStoredItems) {
			StoreItemData itemData = orderStoreItem.getData();
			int lineType = itemData.getInt("LineType");
			if (lineType != 1) {
				continue;
			}
			BigDecimal vatPercent = itemData.getBigDecimal("VATPercent", mValueDecs);
			if (!vatGroupsMap.containsKey(vatPercent)) {
				vatGroupsMap.put(vatPercent, new ArrayList<>());
			}

			vatGroupsMap.get(vatPercent).add(orderStoreItem);
		}
		return vatGroupsMap;
	}

	/**
	 * Compares the summed line VAT with the VAT of the group's summed net value and puts the
	 * difference on the line with the largest net value. Example at 24%: three lines of 1.05
	 * holding 0.25 each give 0.75 against 3.15 × 0.24 = 0.756, which rounds to 0.76, so that line
	 * gets 0.26.
	 */
	private void fixVatPartitioning_Group(Store store, BigDecimal vatPercent, ArrayList<OrderStoreItem> group) {
		BigDecimal calculatedNetValue = ZERO;
		BigDecimal calculatedVatValue = ZERO;
		BigDecimal hundred = new BigDecimal(100);
		for (OrderStoreItem orderStoreItem : group) {
			calculatedNetValue = calculatedNetValue.add(orderStoreItem.getData().getBigDecimal("AfterDiscNetValue", mValueDecs));
			// Line VAT is read with two extra decimals here, while the target is rounded to
			// mValueDecs.
			calculatedVatValue = calculatedVatValue.add(orderStoreItem.getData().getBigDecimal("AfterDiscVATValue", mValueDecs + 2));
		}

		BigDecimal vatValueToBe = calculatedNetValue
				.multiply(vatPercent)
				.divide(hundred, HALF_UP)
				.setScale(mValueDecs, HALF_UP);
		BigDecimal vatDifference = vatValueToBe.subtract(calculatedVatValue);
		if (vatDifference.compareTo(BigDecimal.ZERO) == 0) {
			return;
		}
		OrderStoreItem maxItem = Collections.max(group,
				(orderStoreItem1, orderStoreItem2) -> {
					int compare = orderStoreItem1.getData().getBigDecimal("AfterDiscNetValue", mValueDecs).compareTo(orderStoreItem2.getData().getBigDecimal("AfterDiscNetValue", mValueDecs));
					if (compare == 0) {
						return orderStoreItem1.getData().getPosition() - orderStoreItem2.getData().getPosition();
					}
					return compare;
				});

		if (maxItem != null) {
			// The chosen line's TotalValue is reset to its net plus the corrected VAT, so its
			// total stays consistent with the new VAT value.
			BigDecimal vatValue = maxItem.getData().getBigDecimal("AfterDiscVATValue", mValueDecs);
			BigDecimal newVatValue = vatValue.add(vatDifference);
			store.change(maxItem, "AfterDiscVATValue", newVatValue, false);
			StoreItemData itemData = maxItem.getData();
			store.change(maxItem, "TotalValue", itemData.getBigDecimal("AfterDiscNetValue", mValueDecs).add(newVatValue), false);
		}
	}

	/**
	 * Only lines that carry a HEADER_DISCOUNT entry are recalculated. Listeners are notified once,
	 * after the store entry is also removed.
	 */
	private void removeHeaderDiscount(OrderStore store) {
		for (OrderStoreItem orderStoredItem : store.getOrderStoredItems()) {
			if (orderStoredItem.getLineDiscountData().getDiscountDetails().get(DiscountType.HEADER_DISCOUNT.toInt()) != null) {
				orderStoredItem.getLineDiscountData().getDiscountDetails().remove(DiscountType.HEADER_DISCOUNT.toInt());
				mLineCalculator.performLineCalculations(orderStoredItem);
			}
		}
		store.getHeaderDiscountData().getDiscountDetails().remove(DiscountType.HEADER_DISCOUNT.toInt());
		store.notifyListeners(ChangeType.CHANGE, null);
	}

	/**
	 * Rebuilds the store-level entry for each back-office discount type from its line entries; the
	 * user HEADER_DISCOUNT type is not among these rows and is not rebuilt here.
	 */
	private void sumHeaderDiscountsFromLines(OrderStore store) {

		final ArrayList<CursorRow> headerDiscountsCursor = store.getHeaderDiscountsCursor();
		// A store whose discount rows were never loaded has no back-office entries to sum.
		if (headerDiscountsCursor == null) return;

		for (CursorRow row : headerDiscountsCursor) {
			final int discountTypeId = row.getInt("DiscountTypeId");

			BigDecimal discountValue = BigDecimal.ZERO;
			BigDecimal discountVATValue = BigDecimal.ZERO;
			BigDecimal discountPercent = BigDecimal.ZERO;
			int discountKind = 1; //TODO: Magic discount kind

			for (OrderStoreItem item : store.getOrderStoredItems()) {
				final LineDiscountDetails lineDiscountRow = item.getLineDiscountData().getDiscountByTypeId(discountTypeId);
				if (lineDiscountRow != null) {
					discountValue = discountValue.add(lineDiscountRow.getDiscountValue());
					discountVATValue = discountVATValue.add(lineDiscountRow.getDiscountVATValue());
					// Percent and kind come from the last line that carries this type, while the
					// amounts are summed over all lines.
					discountPercent = lineDiscountRow.getDiscountPercent();
					discountKind = lineDiscountRow.getDiscountKind();
				}
			}

			//when the header discount has no value, since there are no lines, do not add it to the store
			if (discountPercent.compareTo(BigDecimal.ZERO) == 0) {
				continue;
			}

			discountValue = discountValue.setScale(mValueDecs, HALF_UP);
			discountVATValue = discountVATValue.setScale(mValueDecs, HALF_UP);

			LineDiscountDetails orderItemHeaderDiscountDetails = new LineDiscountDetails();
			orderItemHeaderDiscountDetails.setDiscountTypeId(discountTypeId);
			orderItemHeaderDiscountDetails.setDiscountPercent(discountPercent);
			orderItemHeaderDiscountDetails.setExecutionOrder(row.getInt("CalculationOrder"));
			orderItemHeaderDiscountDetails.setDiscountSource(1);
			orderItemHeaderDiscountDetails.setDocumentId(mDocumentId);
			orderItemHeaderDiscountDetails.setDiscountKind(discountKind);
			orderItemHeaderDiscountDetails.setDiscountValue(discountValue);
			orderItemHeaderDiscountDetails.setDiscountVATValue(discountVATValue);

			store.getHeaderDiscountData().getDiscountDetails().put(discountTypeId, orderItemHeaderDiscountDetails);
		}
	}

	public void setLineCalculator(OrderCalculator lineCalculator) {
		this.mLineCalculator = lineCalculator;
	}

	/**
	 * Returns lines with LineType 1 whose DiscAllowed is anything other than "0", in store order.
	 */
	private List<OrderStoreItem> getDiscountAllowedItems(OrderStore store) //TODO CompanySite, CompanySiteSource
	{
		List<OrderStoreItem> list = new ArrayList<>();
		ArrayList<OrderStoreItem> storedItems = store.getOrderStoredItems();
		for (OrderStoreItem item : storedItems) {
			if (!item.getData().getString("DiscAllowed").equals("0")) {
				if (item.getData().getInt("LineType") == 1) {
					list.add(item);
				}
			}
		}
		return list;
	}

}
