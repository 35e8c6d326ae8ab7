package com.quaritix.dto;

import java.io.Serializable;

/**
 * One teammate as the server keeps it: a name and the serial number (user id) of their box.
 */
@SuppressWarnings("serial")
public class PartnerDto implements Serializable {

	private String name;// 姓名
	private String boxSerialNumber;// 队友盒子的ID

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getBoxSerialNumber() {
		return boxSerialNumber;
	}

	public void setBoxSerialNumber(String boxSerialNumber) {
		this.boxSerialNumber = boxSerialNumber;
	}
}
