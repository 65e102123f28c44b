/*
 * Extends the generic store with order-specific behaviour: measurement-unit recalculation,
 * per-line and header discount data, discount cursor rows and taxes. When a measurement-unit
 * column changes, onBeforeDataChanges lets MeasurementUnitsHandler apply its extra step on the
 * row. calculateBasicRatio runs the same step on a copy and returns only the resulting first-unit
 * quantity. Line discounts live on OrderStoreItem objects, and setLineDiscounts creates one and
 * adds it to both mItems and mItemsHashtable when none exists for the key.
 */
package gr.dorbeno.sfa.documents.order.store;

import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.documents.order.store.mu.MeasurementUnitsHandler;
import gr.dorbeno.sfa.documents.order.store.mu.SFAMUValuesProvider;
import gr.dorbeno.sfa.utils.errors.ErrorReporter;
import gr.dorbeno.sfa.utils.store.ChangeType;
import gr.dorbeno.sfa.utils.store.Store;
import gr.dorbeno.sfa.utils.store.StoreItem;
import gr.dorbeno.sfa.utils.store.iteminfo.LineDiscountData;

import java.util.ArrayList;

public class OrderStore extends Store {
	private ArrayList<CursorRow> mDiscountsCursorRows;
	private ArrayList<CursorRow> mHeaderDiscountsCursorRows;

	private final MeasurementUnitsHandler muHandler = new MeasurementUnitsHandler(
			new SFAMUValuesProvider());

	/**
	 * Taxes are emptied only by clearTaxes; clear leaves them as they are.
	 */
	private final ArrayList<CursorRow> mTaxes = new ArrayList<>();

	private LineDiscountData headerDiscountData = new LineDiscountData();

	public OrderStore(String keyColumn) {
		super(keyColumn);
	}

	@Override
	protected StoreItem createStoreItem(String id, CursorRow data) {
		OrderStoreItem storeItem =  new OrderStoreItem(id, data);
		if (data.contains("ItemAlreadyCalculated")) {
			if("1".equals(data.getString("ItemAlreadyCalculated"))) {
				storeItem.isUnitPriceCalculated = true;
			}
			data.remove("ItemAlreadyCalculated");
		}

		return storeItem;
	}

	/**
	 * Returns null when the found item is not an OrderStoreItem.
	 */
	public OrderStoreItem getOrderItemFromData(CursorRow line) {
		StoreItem storeItem = getItemFromData(line);
		if (storeItem instanceof OrderStoreItem) {
			return (OrderStoreItem)storeItem;
		}
		else {
			return null;
		}
	}

	public ArrayList<OrderStoreItem> getOrderStoredItems() {
		return getOrderStoredItems(false);
	}
	
	/**
	 * Items of other StoreItem types are skipped, so the result can be shorter than the stored
	 * list.
	 */
	public ArrayList<OrderStoreItem> getOrderStoredItems(boolean isSharedItem) {
		ArrayList<StoreItem> items = super.getStoredItems(isSharedItem);
		ArrayList<OrderStoreItem> oItems = new ArrayList<>();
		
		for(StoreItem item: items) {
			if(item instanceof OrderStoreItem) {
				oItems.add((OrderStoreItem)item);
			}
		}

		return oItems;
	}

	@Override
	public float calculateBasicRatio(CursorRow item, String column, float id) {
		CursorRow copy = item.copy();

		muHandler.applyMUCalculations(copy, column, id);

		return copy.getFloat("QuantityUnit1");
	}

    @Override
    public void clear() {
		// Header discount details and both discount cursors are reset before the base store is
		// cleared.
		headerDiscountData.getDiscountDetails().clear();
		mDiscountsCursorRows = null;
		mHeaderDiscountsCursorRows = null;

		super.clear();
    }

    @Override
	protected void onBeforeDataChanges(CursorRow data, String column, Object value) {
		super.onBeforeDataChanges(data, column, value);
		// Only columns the handler recognises as measurement-unit columns get the extra
		// calculation.
		if (muHandler.columnIsForMU(column)) {
	    	// There is an extra "step" on calculations of the MU and the quantity.
	    	muHandler.applyMUCalculations(data, column, value);
	    }
	}

	public void setLineDiscounts(CursorRow line, LineDiscountData discountData) {
		// The line is identified by its value in the store's key column.
		String id = line.getString(mKey);
		if (id == null) {
			// This should never happen but just in case it happens
			ErrorReporter.reportError(new Exception("Value for key '" + mKey + "' is null"));
			return;
		}

		StoreItem storeItem = getItem(id);
		// An existing order item just takes the new discount data. Otherwise a new item is added
		// to both the list and the hashtable so that lookups and iteration stay consistent.
		if (storeItem != null && storeItem instanceof OrderStoreItem) {
			((OrderStoreItem)storeItem).setLineDiscountData(discountData);
		}
		else {
			OrderStoreItem orderStoreItem = new OrderStoreItem(id, line);
			orderStoreItem.setLineDiscountData(discountData);
			mItems.add(orderStoreItem);
			mItemsHashtable.put(id, orderStoreItem);
		}

		// Listeners get a CHANGE event in both branches.
		notifyListeners(ChangeType.CHANGE, line.getStoreItemData());
	}

	public void setHeaderDiscountData(LineDiscountData headerDiscountData) {
		if(this.headerDiscountData == null) {
			this.headerDiscountData = new LineDiscountData();
		}

		// The given object is kept as is. A null is replaced by a fresh instance on the next
		// getHeaderDiscountData call.
		this.headerDiscountData = headerDiscountData;
	}

	public LineDiscountData getHeaderDiscountData() {
		if(headerDiscountData == null) {
			headerDiscountData = new LineDiscountData();
		}

		return headerDiscountData;
	}

	public void clearHeaderDiscountsFromHeader() {
		headerDiscountData.clear();
	}

	public void clearHeaderDiscountsFromHeaderExcluding(int ... discountTypes) {
		headerDiscountData.keepOnly(discountTypes);
	}

	/**
	 * Each order line drops only its header-level discount types, as listed in
	 * OrderStoreItem.clearHeaderDiscounts.
	 */
	public void clearHeaderDiscountsFromLines() {
		for(StoreItem item : mItems) {
			if (item instanceof OrderStoreItem) {
				OrderStoreItem orderStoreItem = (OrderStoreItem) item;
				orderStoreItem.clearHeaderDiscounts();
			}
		}
	}

	/**
	 * The list is kept by reference, and clear sets it back to null, so callers of the getter must
	 * handle null.
	 */
	public void setDiscountsCursor(ArrayList<CursorRow> cursorRows) {
		mDiscountsCursorRows = cursorRows;
	}

	public ArrayList<CursorRow> getDiscountsCursor() {
		return mDiscountsCursorRows;
	}

	public void setHeaderDiscountsCursor(ArrayList<CursorRow> cursorRows) {
		mHeaderDiscountsCursorRows = cursorRows;
	}

	public ArrayList<CursorRow> getHeaderDiscountsCursor() {
		return mHeaderDiscountsCursorRows;
	}

	public ArrayList<CursorRow> getTaxes() {
		return mTaxes;
	}

	public void clearTaxes() {
		mTaxes.clear();
	}

	public void addTax(CursorRow newRow) {
		this.mTaxes.add(newRow);
	}
}
