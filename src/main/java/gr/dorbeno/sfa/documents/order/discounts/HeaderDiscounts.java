/*
 * Mutable holder for three header-level discounts (contract, payment term and trader), reachable
 * both as public fields and through getters and setters.
 */
package gr.dorbeno.sfa.documents.order.discounts;

import java.math.BigDecimal;

class HeaderDiscounts
{
	/**
	 * All three stay null until set.
	 */
	public BigDecimal contractDiscount, paymentTermDiscount, traderDiscount;


	public BigDecimal getPaymentTermDiscount()
	{
		return paymentTermDiscount;
	}

	public BigDecimal getContractDiscount()
	{
		return contractDiscount;
	}

	public BigDecimal getTraderDiscount()
	{
		return traderDiscount;
	}

	public void setPaymentTermDiscount(BigDecimal discount)
	{
		this.paymentTermDiscount = discount;
	}

	public void setContractDiscount(BigDecimal discount)
	{
		this.contractDiscount = discount;
	}

	public void setTraderDiscount(BigDecimal discount)
	{
		this.traderDiscount = discount;
	}
}
