/*
 * Maps the FKXX feedback code byte to a constant. getFromVal scans values() in order, so callers
 * must handle null for any code outside 0x00 to 0x08.
 */
package com.valledex.constant;

/**
 * $FKXX反馈标志（北斗用户机协议4.0），值为帧中第10字节
 */
public enum FkxxType {

	SUCCESS(0x00), // 成功，附加信息为指令名称
	FAIL(0x01), // 失败，附加信息为指令名称
	SIGNAL_UNLOCKED(0x02), // 信号未锁定
	POWER_LOW(0x03), // 电量不足
	FREQ_NOT_REACHED(0x04), // 发射频度未到
	CODEC_ERROR(0x05), // 加解密错误
	CRC_ERROR(0x06), // CRC错误
	SUPPRESSED(0x07), // 用户机被抑制
	SUPPRESS_RELEASED(0x08); // 抑制解除

	private int _val;

	FkxxType(int val) {
		this._val = val;
	}

	/**
	 * An unknown code returns null.
	 */
	public static FkxxType getFromVal(int val) {
		for (FkxxType type : values()) {
			if (type._val == val) {
				return type;
			}
		}
		return null;
	}
}
