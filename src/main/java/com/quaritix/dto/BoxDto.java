package com.quaritix.dto;

import java.io.Serializable;

/**
 * The box as the server keeps it: its name.
 */
@SuppressWarnings("serial")
public class BoxDto implements Serializable {

	private String name;// 盒子名称

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
