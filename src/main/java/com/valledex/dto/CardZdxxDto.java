package com.valledex.dto;

import com.valledex.constant.PowerStatusType;

/**
 * $ZDXX终端信息
 */
public class CardZdxxDto {

	private String cardNumber;
	private boolean icCardClStatusNormal;
	private boolean idNumberStatusNormal;
	private boolean crcStatusNormal;
	private boolean serialNumberStatusNormal;
	private int icType;
	private boolean icCardDataStatusNormal;
	private boolean icCardStatusNormal;
	private boolean antStatusNormal;
	private boolean channelStatuNormal;
	private boolean msiStatusNormal;
	private boolean silent;
	private boolean restrain;
	// 电量百分比
	private int kWh;
	private CardGlzkDto cardGlzkDto;
	private PowerStatusType powerStatusType;
	private boolean blueToothOpen;
	private boolean rdOpen;

	public CardZdxxDto(String cardNumber, boolean icCardClStatusNormal, boolean idNumberStatusNormal,
			boolean crcStatusNormal, boolean serialNumberStatusNormal, int icType, boolean icCardDataStatusNormal,
			boolean icCardStatusNormal, boolean antStatusNormal, boolean channelStatuNormal, boolean msiStatusNormal,
			boolean silent, boolean restrain, int kWh, CardGlzkDto cardGlzkDto, PowerStatusType powerStatusType,
			boolean blueToothOpen, boolean rdOpen) {
		this.cardNumber = cardNumber;
		this.icCardClStatusNormal = icCardClStatusNormal;
		this.idNumberStatusNormal = idNumberStatusNormal;
		this.crcStatusNormal = crcStatusNormal;
		this.serialNumberStatusNormal = serialNumberStatusNormal;
		this.icType = icType;
		this.icCardDataStatusNormal = icCardDataStatusNormal;
		this.icCardStatusNormal = icCardStatusNormal;
		this.antStatusNormal = antStatusNormal;
		this.channelStatuNormal = channelStatuNormal;
		this.msiStatusNormal = msiStatusNormal;
		this.silent = silent;
		this.restrain = restrain;
		this.kWh = kWh;
		this.cardGlzkDto = cardGlzkDto;
		this.powerStatusType = powerStatusType;
		this.blueToothOpen = blueToothOpen;
		this.rdOpen = rdOpen;
	}

	public CardGlzkDto getCardGlzkDto() {
		return cardGlzkDto;
	}

	public int getkWh() {
		return kWh;
	}
}
