package gr.dorbeno.sfa.documents.order;
import android.database.DatabaseUtils;
import android.text.TextUtils;
import com.google.android.material.tabs.TabLayout;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.db.utils.SingleLineQueryResult;
import gr.dorbeno.sfa.documents.DocumentManager;
import gr.dorbeno.sfa.documents.fastinput.FastInputHandler;
import gr.dorbeno.sfa.documents.order.store.OrderStore;
import gr.dorbeno.sfa.documents.order.store.items.StoreItemsUpdater;
import gr.dorbeno.sfa.documents.order.store.mu.MeasurementUnitsHandler;
import gr.dorbeno.sfa.documents.order.store.mu.SFAMUValuesProvider;
import gr.dorbeno.sfa.documents.utils.CommercialPolicyHandler;
import gr.dorbeno.sfa.documents.utils.OrderDataSet;
import gr.dorbeno.sfa.documents.utils.OrderDatasetLoader;
import gr.dorbeno.sfa.documents.utils.numberings.NumberingInfo;
import gr.dorbeno.sfa.documents.utils.numberings.OrderNumberingHandler;
import gr.dorbeno.sfa.screens.document.commands.DocumentScreenCommand;
import gr.dorbeno.sfa.ui.detailsview.itemwidgets.DetailItemWidget;
import gr.dorbeno.sfa.ui.detailsview.itemwidgets.widgets.ComboItemWidget;
import gr.dorbeno.sfa.ui.keyboard.OverlayKeyboard;
import gr.dorbeno.sfa.ui.views.spinner.SpinnerDatum;
import gr.dorbeno.sfa.utils.StringExtKt;
import gr.dorbeno.sfa.utils.async.AsyncContext;
import gr.dorbeno.sfa.utils.errors.MessageThrowable;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;

@SuppressWarnings("Convert2Lambda") public class OrderManager extends DocumentManager {
	private final OrderNumberingHandler mOrderNumberingHandler;

	private final FastInputHandler mFastInputHandler;

	private boolean hasSavedNumbering = false;

	public final CommercialPolicyHandler commercialPolicyHandler;

	private String lastContractCustomer;
	private String lastContractCustomerSite;

	private void checkContractChange(DetailItemWidget widget) {
		if (widget instanceof ComboItemWidget) {
			ComboItemWidget w = (ComboItemWidget) widget;
			if (w.getDefinition().name.equalsIgnoreCase("contract")) {
				Object oCustomer = getWidgetValue("customer");
				String customer = oCustomer != null ? oCustomer.toString() : "";
				Object oSite = getWidgetValue("site");
				String site = oSite != null ? oSite.toString() : "";
				Object oContract = getWidgetValue("contract");
				String contract = oContract != null ? oContract.toString() : "";
				// Runs only when the customer or site differs from the one last seen, so picking a
				// contract for the same customer does not re-apply the payment term.
				if ((!customer.equals(lastContractCustomer)) || (!site.equals(lastContractCustomerSite))) {
					boolean foundContract = false;
					for (SpinnerDatum sd : w.mSpinner.mDataAdapter.mData) {
						if (sd.dataValue != null && sd.dataValue.equals(contract)) foundContract = true;
					}
					if (foundContract) {
						mDetailsFragment.getDetailView().setValue("contract", contract);
						checkPaymentTermBecauseOfContractSelection(null, widget);

					}
				}

				// With more than one contract to choose from and a new customer, the user is told
				// only on records whose RecordStatus is 0 or less.
				if (w.getDataCount() > 1) {
					if (!customer.equals(lastContractCustomer)) {
						if (mContextRow.getInt("RecordStatus") <= 0) {
							mVm.showToast("Βρέθηκαν ενεργές συμβάσεις");
						}
						boolean foundContract = false;
						for (SpinnerDatum sd : w.mSpinner.mDataAdapter.mData) {
							if (sd.dataValue != null && sd.dataValue.equals(contract)) foundContract = true;
						}
						if (foundContract) {
							mDetailsFragment.getDetailView().setValue("contract", contract);
							checkPaymentTermBecauseOfContractSelection(null, widget);
						}
					}
				}
				// Kept even when no contract matched, so the next call compares against this
				// customer and site.
				lastContractCustomer = customer;
				lastContractCustomerSite = site;
			}
		}
	}

	private void checkPaymentTermBecauseOfContractSelection(AsyncContext ccx, DetailItemWidget widget) {
		// With no contract selected, the payment term falls back to the customer's own term.
		if (widget.getValue() == null) {
			checkPaymentTermBecauseOfCustomerChangeAndNoContractFound(ccx, gatherData().getString("o.CustomerId"));
			return;
		}

		String sql = "SELECT pt.PaymentTermId\n"
				+ "FROM Contracts contr\n"
				+ "INNER JOIN PaymentTerms pt ON pt.PaymentTermId=contr.PytmID AND contr.ContractId="
				+ sqlLiteral(widget.getValue().toString()) +
				" AND contr.CompanyId = " + sqlLiteral(mContextRow.getString("CompanyId"));
		String paymentTerm = new SingleLineQueryResult().executeQuerySingleColumn(sql);

		if (!TextUtils.isEmpty(paymentTerm)) {
			mDetailsFragment.getDetailView().setValue("payment", paymentTerm);
		} else {
			checkPaymentTermBecauseOfCustomerChangeAndNoContractFound(ccx, gatherData().getString("o.CustomerId"));
		}
	}

	private void checkPaymentTermBecauseOfCustomerChangeAndNoContractFound(AsyncContext ctx, String customer) {
		// The customer may belong to the document's company or to the system company (IsSystem =
		// 1).
		String sql = "SELECT pt.PaymentTermId "
				+ " FROM Customers c "
				+ " LEFT JOIN Companies sys ON sys.IsSystem = 1"
				+ " INNER JOIN PaymentTerms pt ON pt.PaymentTermId=c.PaymentTermId AND c.CustomerId = "
				+ sqlLiteral(customer)
				+ " AND (c.CompanyId = "
				+ sqlLiteral(mContextRow.getString("CompanyId")) + " OR c.CompanyId = sys.CompanyId) ";
		String paymentTerm = new SingleLineQueryResult().executeQuerySingleColumn(sql);

		// With no AsyncContext the view is updated directly; with one, the update is sent to the
		// UI thread. A blank result clears the payment field.
		if (!StringExtKt.isNullOrBlank(paymentTerm) && ctx == null) {
			mDetailsFragment.getDetailView().setValue("payment", paymentTerm);
		} else if (!StringExtKt.isNullOrBlank(paymentTerm)) {
			ctx.runOnUi(() -> mDetailsFragment.getDetailView().setValue("payment", paymentTerm));
		} else if (ctx == null) {
			mDetailsFragment.getDetailView().clearValue("payment");
		} else {
			ctx.runOnUi(() -> mDetailsFragment.getDetailView().clearValue("payment"));
		}
	}

	/**
	 * String.valueOf turns null into the text "null" before quoting, so a null value never reaches
	 * sqlEscapeString.
	 */
	private static String sqlLiteral(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * Numbering is worked out only once, only for editable documents, and only when all four
	 * inputs are present.
	 */
	private void calculateOrderNumbering(String numberingId, String numbering, String santorCode, String gpsCode) {
		if (hasSavedNumbering) {
			return;
		}
		if (!canEditDocument()) {
			return;
		}
		if (numberingId == null || numbering == null || santorCode == null || gpsCode == null) {
			return;
		}
		NumberingInfo numberingInfo = mOrderNumberingHandler.getNumberingInfo(numberingId, numbering, santorCode, gpsCode);
		if (numberingInfo != null) {
			setOrderNumbering(numberingInfo);
		}
	}

	private void setOrderNumbering(NumberingInfo numberingInfo) {
		mDetailsFragment.getDetailView().setValue("documentNumbering", numberingInfo.getNumbering());
		mDetailsFragment.getDetailView().setValue("documentCode", numberingInfo.getCode());
		mDetailsFragment.getDetailView().setValue("refDocumentCode", numberingInfo.getRefCode());
		mContextRow.put("DocumentNumberingId", numberingInfo.getNumberingID());
		mContextRow.put("DocumentNumber", numberingInfo.getNumber());
		mContextRow.put("DocumentCode", numberingInfo.getCode());
		mContextRow.put("RefDocumentCode", numberingInfo.getRefCode());
		mContextRow.put("SubmitsTaxInfo", numberingInfo.getSubmitsTaxInfo());
		// Status 1 is set together with the numbering fields, so the row never has the numbering
		// without the status.
		mContextRow.put("Status", 1);
	}

	public void callCommercialPolicy() {
		// The data is gathered before any checks, so the request uses the document state as it was
		// when the call was made.
		final CursorRow gatherData = gatherData(false);
		// Once the document has been calculated, a second call offers to undo the calculation
		// instead of sending it again.
		if (!documentIsCalculated()) {
			final OrderStore orderStore = getOrderStore();
			if (orderStore == null) {
				mVm.showWarning("Δεν βρέθηκαν τα δεδομένα αποθήκευσης, δοκιμάστε ξανά");
				return;
			}
			if (!checkDocumentValidForSave(true, true)) {
				return;
			}
			if (isCustomerNew()) {
				mVm.showWarning("Ο πελάτης του παραστατικού δεν έχει αποσταλεί στο back office. Μέχρι να αποσταλεί έχει απενεργοποιηθεί η δυνατότητα online υπολογισμού του παραστατικού");
				return;
			}
			mVm.setLoading(true);
			mVm.getCommand().postValue(new DocumentScreenCommand.CalculationDialog(true));
			commercialPolicyHandler.execute(gatherData, orderStore, mDocumentID, isFastDocument(), new CommercialPolicyHandler.CommercialPolicyListener() {
				@Override public void onCommercialPolicyError(String error) {
					// A failed calculation resets the calc id to 0, so no earlier id stays
					// attached to the document.
					setCalcId(0);
					mVm.reportError(error, false);
					mVm.setLoading(false);
					mVm.getCommand().postValue(new DocumentScreenCommand.CalculationDialog(false));
				}

				@Override public void onCommercialPolicyReceived(OrderDataSet original, OrderDataSet calculated, int calcId) {
					setCalcId(calcId);
					commercialPolicyReceived(original, calculated);
					mVm.setLoading(false);
					// Levels 2 and 3 of CheckItemMaxDisc and CheckMinValue are handled here: 3
					// blocks and shows its dialog at once, 2 only gathers warnings. Blocking
					// checks run first, so a block hides any warning.
					final boolean warnMaxDisc = original.header.getInt("CheckItemMaxDisc") == 2;
					final boolean blockMaxDisc = original.header.getInt("CheckItemMaxDisc") == 3;
					final boolean warnMinValue = original.header.getInt("CheckMinValue") == 2;
					final boolean blockMinValue = original.header.getInt("CheckMinValue") == 3;
					if (blockMaxDisc) {
						String warning = ((OrderChecker) checker).checkMaxDiscount(original, true);
						if (!warning.isEmpty()) {
							mVm.getCommand().postValue(new DocumentScreenCommand.ShowCheckDialog(warning, true, true, false));
							// Returning here leaves the calculation dialog to the check dialog;
							// the success toast is not shown.
							return;
						}
					}
					if (blockMinValue) {
						String warning = ((OrderChecker) checker).checkMinOrderValue(original, true);
						if (!warning.isEmpty()) {
							mVm.getCommand().postValue(new DocumentScreenCommand.ShowCheckDialog(warning, true, true, false));
							return;
						}
					}
					// Both warnings are gathered into one dialog, separated by a blank line, so
					// the user sees them together.
					StringBuilder warning = new StringBuilder();
					if (warnMaxDisc) {
						String warn = ((OrderChecker) checker).checkMaxDiscount(original, false);
						if (!warn.isEmpty()) {
							warning.append(warn);
							warning.append("\n\n");
						}
					}
					if (warnMinValue) {
						String warn = ((OrderChecker) checker).checkMinOrderValue(original, false);
						if (!warn.isEmpty()) {
							warning.append(warn);
						}
					}
					if (!warning.toString().isEmpty()) {
						mVm.getCommand().postValue(new DocumentScreenCommand.ShowCheckDialog(warning.toString(), false, true, false));
						return;
					}

					mVm.getCommand().postValue(new DocumentScreenCommand.CalculationDialog(false));
					mVm.showToast("Ο υπολογισμός του παραστατικού εφαρμόστηκε");
				}
			});
		} else {
			mVm.getCommand().postValue(DocumentScreenCommand.AskRevertCalc.INSTANCE);
		}
	}

	public void cancelCommercialPolicy() {
		commercialPolicyHandler.cancel();
	}

	public void restoreOriginalOrder(boolean askAlert, boolean deleteSubmit) {
		// resetOrder may return null; in that case the screen and state are left as they are.
		OrderDataSet original = commercialPolicyHandler.resetOrder();
		if (original != null) {
			applyOrderDataset(original);
			updateDocumentState();
			// The calc id is cleared only when asked; a plain undo keeps it.
			if (deleteSubmit) setCalcId(0);
			if (askAlert) mVm.showWarning("Αναιρέθηκε ο υπολογισμός παραστατικού");
		}

	}


	public void commercialPolicyReceived(OrderDataSet original, OrderDataSet calculated) {
		List<CursorRow> allDiscounts = original.getDiscounts();
		for (CursorRow row : original.getLines()) {
			String linePK = row.getString("DocumentLineId");
			String itemId = row.getString("ItemId");
			String identifier = row.getString("ItemCode") == null ? "ItemPrintDescription" : "ItemCode";
			String itemcode = row.getString(identifier);
			// Calculated lines are matched to original lines by DocumentLineId, ignoring case; if
			// none matches, the item data is reloaded from the store by ItemId.
			CursorRow calclineRow = CollectionsKt.firstOrNull(calculated.getLines(), el -> linePK.equalsIgnoreCase(el.getString("DocumentLineId")));
			if (calclineRow == null) {
				StoreItemsUpdater itemsUpdater = createStoreItemUpdater();
				if (itemsUpdater != null) {
					calclineRow = itemsUpdater.getItemData(itemId, "i.ItemId");
				}
			}
			// A line whose item is found neither in the calculated set nor in the store is
			// reported and left unchanged; the other lines are still processed.
			if (calclineRow == null) {
				mVm.reportError(new MessageThrowable("Το είδος %s δεν υπάρχει στη λίστα ειδών", new String[]{itemcode}), false);
				continue;
			}
			try {
				int priceDecs = calclineRow.getInt("priceDecs");
				int valueDecs = calclineRow.getInt("valueDecs");
				row.put("priceDecs", priceDecs);
				row.put("valueDecs", valueDecs);

				row.put("QuantityMeasurementUnitId", calclineRow.get("QuantityMeasurementUnitId"));
				row.put("balance", calclineRow.get("balance"));
				// This overwrites the valueDecs stored just above with the balance value;
				// priceDecs and the local valueDecs used below are not affected.
				row.put("valueDecs", calclineRow.get("balance"));
				row.put("checkedBalance", calclineRow.get("checkedBalance"));
				row.put("muDecimals1", calclineRow.get("muDecimals1"));
				row.put("muDecimals2", calclineRow.get("muDecimals2"));
				row.put("muDecimals3", calclineRow.get("muDecimals3"));

				row.put("MeasurementUnitAMUCode", calclineRow.get("MeasurementUnitAMUCode"));
				row.put("MeasurementGroupAMUId", calclineRow.get("MeasurementGroupAMUId"));
				row.put("amuDecimals", calclineRow.get("amuDecimals"));

				row.put("imageItemID", itemId + "_1_Thumb");

				//AUTA GIA OUS PERISOTEROUS ELEGXOUS KAI ALLAGES
				row.put("AllowZeroQuantity", calclineRow.get("AllowZeroQuantity"));
				row.put("ExemptZeroPrCheck", calclineRow.get("ExemptZeroPrCheck"));
				row.put("AllowZeroPrice", calclineRow.get("AllowZeroPrice"));
				row.put("MaxDiscount", calclineRow.get("MaxDiscount"));

				//category pinaka updates
				row.put("CustomerItemCollId", calclineRow.get("CustomerItemCollId"));
				row.put("CustomerItemCollNum", calclineRow.get("CustomerItemCollNum"));

				// Both values are read at the line's value decimals so that the derived
				// DiscountPerc below keeps the same scale.
				BigDecimal discountValue = row.getBigDecimal("TotalDiscountValue", valueDecs);
				BigDecimal grossValue = row.getBigDecimal("TotalGrossValue", valueDecs);

				if (row.getInt("DiscAllowed") == 0) {
					row.put("DiscountPerc", 0);
				} else {
					List<CursorRow> lineDiscounts = CollectionsKt.filter(allDiscounts, discRow -> linePK.equalsIgnoreCase(discRow.getString("DocumentLineId")));

					// A single discount row for the line gives its percent directly; with none or
					// several, the percent is derived as 100 × discount / gross, e.g. 100 × 12.50
					// / 250.00 = 5.00 at valueDecs 2.
					row.put("DiscountPerc", lineDiscounts.size() == 1 ?
							lineDiscounts.get(0).getBigDecimal("DiscountPercent", valueDecs) :
							new BigDecimal(100).multiply(discountValue)
									.divide(grossValue, RoundingMode.HALF_UP)
									.setScale(valueDecs, RoundingMode.HALF_UP)
					);
				}
			} catch (Exception ex) {
			}
		}

		// Carry header values over from the calculated dataset
		original.getHeader().put("Latitude", calculated.header.get("Latitude"));
		original.getHeader().put("Longitude", calculated.header.get("Longitude"));
		original.getHeader().put("CheckItemMaxDisc", calculated.header.getInt("CheckItemMaxDisc"));
		original.getHeader().put("CheckMinValue", calculated.header.getInt("CheckMinValue"));
		original.getHeader().put("MinEntryValue", calculated.header.getInt("MinEntryValue"));
		original.getHeader().put("EntryStatus", calculated.header.getInt("EntryStatus"));
		original.getHeader().put("IsPrinted", calculated.header.getInt("IsPrinted"));
		original.getHeader().put("InvoiceDelStatus", calculated.header.getInt("InvoiceDelStatus"));
		original.getHeader().put("InvoiceRegStatus", calculated.header.getInt("InvoiceRegStatus"));
		if (mContextRow.get("DocumentDate") != null)
			original.getHeader().put("DocumentDate", mContextRow.get("DocumentDate"));
		// Fast documents also take every header, line, tax and discount value the original lacks.
		// Line quantities for units 2 and 3 are always taken from the calculated set.
		if (isFastDocument()) {
			//Transfer missing values from calculated to original only for fast documents
			transferMissingValues(calculated.header, original.header);
			matchAndTransferValues(calculated.getLines(), original.getLines(), "DocumentLineId", "QuantityUnit2", "QuantityUnit3");
			matchAndTransferValues(calculated.getTaxes(), original.getTaxes(), "TaxesLineId");
			matchAndTransferValues(calculated.getDiscounts(), original.getDiscounts(), "DocDiscountId");
			MeasurementUnitsHandler muHandler = new MeasurementUnitsHandler(new SFAMUValuesProvider());
			// The unit ids are copied into the A/B/C columns before the unit calculation, which is
			// then run again from QuantityUnit1 to rebuild the other quantities.
			for (CursorRow line : original.getLines()) {
				line.put("MeasurementUnitAId", line.get("MeasurementUnit1"));
				line.put("MeasurementUnitBId", line.get("MeasurementUnit2"));
				line.put("MeasurementUnitCId", line.get("MeasurementUnit3"));
				muHandler.applyMUCalculations(line, "QuantityUnit1", line.get("QuantityUnit1"));
			}

		}
		applyOrderDataset(original);
		updateDocumentState();
	}

	private void matchAndTransferValues(List<CursorRow> source, List<CursorRow> target, String key, String... excludedColumns) {
		for (CursorRow targetRow : target) {
			String id = targetRow.getString(key);
			if (id == null) continue;
			CursorRow sourceRow = CollectionsKt.firstOrNull(source, el -> id.equalsIgnoreCase(el.getString(key)));
			// Stops at the first target row with no matching source row, so later target rows get
			// no values even if they would match.
			if (sourceRow == null) return;
			transferMissingValues(sourceRow, targetRow, excludedColumns);
		}
	}

	// Copies values the target lacks; the listed columns are copied even when the target has them.
	private void transferMissingValues(CursorRow source, CursorRow target, String... excludedColumns) {
		List<String> excludes = Arrays.asList(excludedColumns);
		for (Map.Entry<String, Object> entry : source.getData().entrySet()) {
			// Excluded columns work the other way round from their name: they are always
			// overwritten from the source, while every other column is copied only when the target
			// lacks it.
			if (!target.contains(entry.getKey()) || CollectionsKt.firstOrNull(excludes, exc -> exc.equalsIgnoreCase(entry.getKey())) != null)
				target.put(entry.getKey(), entry.getValue());
		}

	}

	/**
	 * isCalculated is written before the base update so that editability and the base state see
	 * the current calculation flag.
	 */
	@Override public boolean updateDocumentState() {
		mContextRow.put("isCalculated", commercialPolicyHandler.getCalculated());
		updateDetailEditable();
		return super.updateDocumentState();
	}

	public void applyOrderDataset(OrderDataSet dsToApply) {
		OrderDatasetLoader datasetLoader = new OrderDatasetLoader(mDocumentScreen, getAdapter(), getOrderStore());
		// The calculated flag goes into the header before loading, so the loader can read it.
		dsToApply.getHeader().put("_is_calculated_", commercialPolicyHandler.getCalculated());
		datasetLoader.loadDataset(dsToApply);
		setHeaderData(dsToApply);
		setTaxesData(dsToApply);
		try {
			// Payment and oil registration code are set after the header data, so they override
			// whatever setHeaderData put there; a non-blank oil code is required before it is set.
			mDetailsFragment.getDetailView().setValue("payment", dsToApply.getHeader().getString("PaymentTermId"));
			String val = dsToApply.header.getString("OilRegCode");
			if (!StringExtKt.isNullOrBlank(val))
				mDetailsFragment.getDetailView().setValue("oilRegCode", val);
		} catch (Exception ignore) {
		}
		getAdapter().refresh();
		refreshDocumentTotals();
		refreshFooter();
	}

	@Override public void bindKeyboard(OverlayKeyboard keyboard) {
		super.bindKeyboard(keyboard);
		mFastInputHandler.setKeyboard(keyboard);
	}

	@Override public void setTabTitles(TabLayout tabLayout) {
		TabLayout.Tab tab = tabLayout.getTabAt(0);
		if (tab != null) tab.setText(mVm.getString("Επικεφαλίδα"));
		tab = tabLayout.getTabAt(1);
		if (tab != null) tab.setText(mVm.getString("Γραμμές"));
	}

	@Override public FastInputHandler getKeyboardHandler() {
		return mFastInputHandler;
	}

	@Override public void onAllTabsInstantiated() {
		super.onAllTabsInstantiated();
		// Header data and totals need a store; the footer is refreshed either way.
		if (getStore() != null) {
			calculateHeaderData();
			refreshDocumentTotals();
		}
		refreshFooter();
	}
}
