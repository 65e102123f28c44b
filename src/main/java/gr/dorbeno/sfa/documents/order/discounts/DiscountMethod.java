/*
 * Maps stored integer ids to discount methods; id 1 matches the percentage branch in
 * CalculatorUtils.
 */
package gr.dorbeno.sfa.documents.order.discounts;

public enum DiscountMethod
{
	NONE(-1),
	SEQUENTIAL(1),
	APPLY_TO_INITIAL_VALUE(2);

	private int type;

	DiscountMethod(int type)
	{
		this.type = type;
	}

	/**
	 * Linear scan over the constants; any id that matches none of them falls back to NONE.
	 */
	public static DiscountMethod fromInt(int type)
	{
		for (DiscountMethod discountMethod : DiscountMethod.values())
		{
			if (type == discountMethod.type)
			{
				return discountMethod;
			}
		}
		return NONE;
	}
}
