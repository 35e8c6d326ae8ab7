/*
 * Holds the box name carried in BoxResult's result, filled in by Gson from the server's JSON.
 */
package com.quaritix.dto;

/**
 * The box as the server keeps it: its name.
 */
public class BoxDto {

	private String name;// 盒子名称

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
