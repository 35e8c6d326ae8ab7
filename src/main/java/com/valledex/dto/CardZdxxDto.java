/*
 * Wraps the battery percentage and the beam powers that the listener's ZDXX callback hands to the
 * app.
 */
package com.valledex.dto;

import com.valledex.constant.PowerStatusType;

/**
 * $ZDXX终端信息. Of the values BaseHandler reads from the frame it keeps the two the app uses:
 * the battery and the beam powers.
 */
public class CardZdxxDto {

	// 电量百分比
	private int kWh;
	private CardGlzkDto cardGlzkDto;

	/**
	 * Takes every ZDXX field in frame order, so a caller can pass everything it decodes. It stores
	 * only kWh and cardGlzkDto; the other arguments are not kept, and nothing can read them later.
	 */
	public CardZdxxDto(String cardNumber, boolean icCardClStatusNormal, boolean idNumberStatusNormal,
			boolean crcStatusNormal, boolean serialNumberStatusNormal, int icType, boolean icCardDataStatusNormal,
			boolean icCardStatusNormal, boolean antStatusNormal, boolean channelStatuNormal, boolean msiStatusNormal,
			boolean silent, boolean restrain, int kWh, CardGlzkDto cardGlzkDto, PowerStatusType powerStatusType,
			boolean blueToothOpen, boolean rdOpen) {
		this.kWh = kWh;
		this.cardGlzkDto = cardGlzkDto;
	}

	public CardGlzkDto getCardGlzkDto() {
		return cardGlzkDto;
	}

	public int getkWh() {
		return kWh;
	}
}
