/*
 * updateFamily serializes a list of these into the "family" field through Gson, so the field names
 * become the JSON keys.
 */
package com.quaritix.dto;

/**
 * One family contact as the server keeps it.
 */
public class FamilyDto {

	private String name;// 姓名
	private String phone;// 电话
	private String mail;// 邮箱

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}
}
