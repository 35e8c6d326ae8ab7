/*
 * updatePartners serializes a list of these into the "partners" field through Gson, so name and
 * boxSerialNumber become the JSON keys.
 */
package com.quaritix.dto;

/**
 * One teammate as the server keeps it: a name and the serial number (user id) of their box.
 */
public class PartnerDto {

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
