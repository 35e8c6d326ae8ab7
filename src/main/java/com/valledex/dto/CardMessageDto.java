/*
 * Carries one short message both ways. parseHexToCardMessageDto fills the addresses and the
 * content from a received frame, and parseCardMessageDtoToHex reads them back to build an outgoing
 * frame. Card numbers are decimal text. The content is hex with an even digit count, because its
 * byte count is taken as half its length.
 */
package com.valledex.dto;

import java.util.Calendar;

/**
 * 短报文：$TXSQ发出，$TXXX收到。content为电文内容的十六进制字符串
 */
public class CardMessageDto {

	private String fromCardNumber;
	private String toCardNumber;
	private String content;
	private Calendar createdTime;
	private int msgId;

	public String getFromCardNumber() {
		return fromCardNumber;
	}

	public void setFromCardNumber(String fromCardNumber) {
		this.fromCardNumber = fromCardNumber;
	}

	public String getToCardNumber() {
		return toCardNumber;
	}

	public void setToCardNumber(String toCardNumber) {
		this.toCardNumber = toCardNumber;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setCreatedTime(Calendar createdTime) {
		this.createdTime = createdTime;
	}

	public void setMsgId(int msgId) {
		this.msgId = msgId;
	}
}
