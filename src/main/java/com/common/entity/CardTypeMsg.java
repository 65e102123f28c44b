/*
 * Serializable holder for a card's unique ID and type, both starting as empty strings rather than
 * null until a setter replaces them.
 */
package com.common.entity;

import java.io.Serializable;

/**
 * Card configuration
 */
public class CardTypeMsg implements Serializable {

	/**
	 * Card unique ID
	 */
	private String cardUID = "";
	/**
	 * Card type
	 */
	private String cardType = "";

	public String getCardUID() {
		return cardUID;
	}

	public void setCardUID(String cardUID) {
		this.cardUID = cardUID;
	}

	public String getCardType() {
		return cardType;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

}
