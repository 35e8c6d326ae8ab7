/*
 * Holds the three ICXX values the app keeps, filled by BdDevice40.parseHexToCardInfo: the card
 * number as decimal text, the one-byte user feature, and the two-byte frequency as ints.
 */
package com.valledex.dto;

/**
 * $ICXX卡信息
 */
public class CardInfoDto {

	// 用户地址（十进制卡号）
	private String cardNumber;
	// 服务频度，两次发送之间的秒数
	private int sendFreq;
	// 用户特征
	private int cardType;

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public int getSendFreq() {
		return sendFreq;
	}

	public void setSendFreq(int sendFreq) {
		this.sendFreq = sendFreq;
	}

	public int getCardType() {
		return cardType;
	}

	public void setCardType(int cardType) {
		this.cardType = cardType;
	}
}
