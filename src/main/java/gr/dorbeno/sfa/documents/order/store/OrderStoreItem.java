/*
 * Represents one order line in the store, carrying its VAT percent, total line discount, discount
 * data keyed by discount type, and whether the unit price was already calculated. getQuantity
 * reports the first positive quantity among the three unit columns. clearHeaderDiscounts removes
 * only the header-level discount types, leaving the line's own discounts.
 */
package gr.dorbeno.sfa.documents.order.store;

import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.utils.order.DiscountType;
import gr.dorbeno.sfa.utils.store.StoreItem;
import gr.dorbeno.sfa.utils.store.iteminfo.LineDiscountData;
import gr.dorbeno.sfa.utils.store.iteminfo.LineDiscountDetails;

import java.math.BigDecimal;

public class OrderStoreItem extends StoreItem
{
	public BigDecimal VATPercent;
	public BigDecimal totalLineDiscountValue;
	public boolean isUnitPriceCalculated;

	private LineDiscountData lineDiscountData = new LineDiscountData();

	public OrderStoreItem(String id, CursorRow data) {
		super(id, data);
	}

	public LineDiscountData getLineDiscountData() {
		if (lineDiscountData == null) {
			lineDiscountData = new LineDiscountData();
		}

		return lineDiscountData;
	}

	public LineDiscountDetails getHeaderDiscountDetails() {
		// Looks up the entry stored under the HEADER_DISCOUNT type's int value.
		return getLineDiscountData().getDiscountDetails().get(DiscountType.HEADER_DISCOUNT.toInt());
	}

	public void setLineDiscountData(LineDiscountData lineDiscountData) {
		this.lineDiscountData = lineDiscountData;
	}

	@Override
	public OrderStoreItem clone() {
		// The row data is copied, but lineDiscountData is shared by reference, so discount changes
		// made through the clone also show on the original.
		OrderStoreItem clone = new OrderStoreItem(mKey, mInitialData.copy());
		clone.setQuantity(mQty);

		clone.totalLineDiscountValue = this.totalLineDiscountValue;
		clone.VATPercent = this.VATPercent;
		clone.lineDiscountData = this.lineDiscountData;
		return clone;
	}
	
	/**
	 * Quantity and isUnitPriceCalculated are left unchanged.
	 */
	public void clear() {
		lineDiscountData = new LineDiscountData();
		VATPercent = null;
		totalLineDiscountValue = null;
	}

	public void clearHeaderDiscounts() {
		// Trader, header, contract and payment-term entries are removed; any other discount type
		// on the line is kept.
		lineDiscountData.getDiscountDetails().remove(DiscountType.TRADER_DISCOUNT.toInt());
		lineDiscountData.getDiscountDetails().remove(DiscountType.HEADER_DISCOUNT.toInt());
		lineDiscountData.getDiscountDetails().remove(DiscountType.CONTRACT_DISCOUNT.toInt());
		lineDiscountData.getDiscountDetails().remove(DiscountType.PAYMENT_TERM.toInt());
	}

	@Override
	public float getQuantity() {
		// A missing row counts as zero quantity.
		if (mData == null) {
			return 0;
		}

		float qty1 = mData.getFloat("QuantityUnit1");
		float qty2 = mData.getFloat("QuantityUnit2");
		float qty3 = mData.getFloat("QuantityUnit3");

		// The first positive value wins, and zero or negative values are skipped. For example,
		// quantities 0, 3 and 5 give 3.
		if (qty1 > 0) {
			return qty1;
		}
		else if (qty2 > 0) {
			return qty2;
		}
		else if (qty3 > 0) {
			return qty3;
		}
		else {
			return 0;
		}
	}
}
