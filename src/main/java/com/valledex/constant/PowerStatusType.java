/*
 * Maps the power-status byte of a ZDXX frame to a constant by linear search, returning null for
 * any code other than 0x00 to 0x02.
 */
package com.valledex.constant;

/**
 * $ZDXX电源状态，值为帧中第20字节
 */
public enum PowerStatusType {

	BATTERY(0x00), // 电池供电
	CHARGING(0x01), // 充电中
	CHARGE_FULL(0x02); // 已充满

	private int _val;

	PowerStatusType(int val) {
		this._val = val;
	}

	/**
	 * An unknown code returns null.
	 */
	public static PowerStatusType getFromVal(int val) {
		for (PowerStatusType type : values()) {
			if (type._val == val) {
				return type;
			}
		}
		return null;
	}
}
