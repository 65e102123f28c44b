/*
 * Helpers for order line totals: one copies an item's computed amounts back into the store, the
 * other subtracts a discount from a gross value in one of two ways, chosen by a method id.
 */
package gr.dorbeno.sfa.documents.order.discounts;

import gr.dorbeno.sfa.db.cursor.storeutils.StoreItemData;
import gr.dorbeno.sfa.documents.order.store.OrderStoreItem;
import gr.dorbeno.sfa.utils.store.Store;

import java.math.BigDecimal;

public class CalculatorUtils
{
	/**
	 * Passes the six total and discount fields from the item's own data to Store.change, so the
	 * store receives the values the item already holds; each call passes false as its last
	 * argument.
	 */
	public static void updateStore(Store store, OrderStoreItem orderStoreItem)
	{
		StoreItemData orderData = orderStoreItem.getData();

		store.change(orderStoreItem, "TotalGrossValue", orderData.get("TotalGrossValue"), false);
		store.change(orderStoreItem, "TotalDiscountValue", orderData.get("TotalDiscountValue"), false);
		store.change(orderStoreItem, "AfterDiscNetValue", orderData.get("AfterDiscNetValue"), false);
		store.change(orderStoreItem, "AfterDiscVATValue", orderData.get("AfterDiscVATValue"), false);
		store.change(orderStoreItem, "TotalValue", orderData.get("TotalValue"), false);
		store.change(orderStoreItem, "DiscountPerc", orderData.get("DiscountPerc"), false);
	}

	static BigDecimal applyDiscountToGrossValue(BigDecimal grossValue, BigDecimal discountPercentage, BigDecimal discountAmount, int discountMethodId)
	{
		if (discountMethodId == 1) //SEQUENCE
		{
			final BigDecimal hundred = new BigDecimal(100);
			// Percent discount rounded to cents; e.g. 10.05 at 7.5%: the product is 75.375,
			// divided by 100 at scale 3 it is 0.754, setScale makes it 0.75, and the result is
			// 9.30. A null percentage leaves the value unchanged.
			return grossValue.subtract(grossValue.multiply(discountPercentage == null ? new BigDecimal(0) : discountPercentage).divide(hundred, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP));
		} 
		else //INITIAL
		{
			// Any id other than 1, including -1 and 2, subtracts the fixed amount, and a null
			// amount counts as zero.
			return grossValue.subtract(discountAmount == null ? new BigDecimal(0) : discountAmount);
		}
	}
}
