/*
 * Contact entity stored through the afinal SQLite mapping, holding name, phone and owning account,
 * with a sort letter derived from the name for indexed lists. Two transient fields carry display
 * state only.
 */
package com.quaritix.entity;

import com.quaritix.util.CharacterParser;

import java.io.Serializable;
import java.util.Locale;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Transient;

public class Contact implements Serializable{
	
	
	public static enum ShowIndex {
		NAME, PHONE
	}
	@Id
	private long id;//ID号
	private String name;    //姓名
	private String phone;    //电话
	private String admin;    //所绑定的主账号
	private String sortLetter;  //显示数据拼音的首字母  
	
	/**
	 * Transient fields are left out of the stored table and start as null and false on each new
	 * object.
	 */
	@Transient
	private ShowIndex showIndex;    //  作展示索引时的起始字母是否是电话号码
	@Transient
	private boolean isStrange = false;
	
	public ShowIndex getShowIndex() {
		return showIndex;
	}

	public void setShowIndex(ShowIndex showIndex) {
		this.showIndex = showIndex;
	}


		
	
	public boolean isStrange() {
		return isStrange;
	}

	public void setStrange(boolean isStrange) {
		this.isStrange = isStrange;
	}

	public void setName(String name) {
		this.name = name;

		String pinyin = CharacterParser.getInstance().getSelling(name);

		// Takes the first character of the converted name, upper-cased with the English locale so
		// the result does not depend on the device locale; an empty converted string would make
		// substring throw.
		String sortString = pinyin.substring(0, 1).toUpperCase(Locale.ENGLISH);
		// 正则表达式，判断首字母是否是英文字母
		if (sortString.matches("[A-Z]")) {
			// For example, converted text starting with z gives Z, while text starting with 1
			// gives #.
			this.sortLetter = sortString;
		} else {
			this.sortLetter = "#";
		}
		
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	
	public String getAdmin() {
		return admin;
	}
	public void setAdmin(String admin) {
		this.admin = admin;
	}
	
	
	public String getSortLetter() {
		return sortLetter;
	}

	public void setSortLetter(String sortLetter) {
		this.sortLetter = sortLetter;
	}
	
	
	
}
