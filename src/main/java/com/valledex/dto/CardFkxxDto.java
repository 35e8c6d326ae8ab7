/*
 * Holds one decoded FKXX feedback, the result code and its free-text extra; only the code can be
 * read back.
 */
package com.valledex.dto;

import com.valledex.constant.FkxxType;

/**
 * $FKXX反馈信息
 */
public class CardFkxxDto {

	private FkxxType fkxxType;
	// 附加信息，如成功时的指令名称"TXSQ"
	private String descrition;

	public FkxxType getFkxxType() {
		return fkxxType;
	}

	public void setFkxxType(FkxxType fkxxType) {
		this.fkxxType = fkxxType;
	}

	public void setDescrition(String descrition) {
		this.descrition = descrition;
	}
}
