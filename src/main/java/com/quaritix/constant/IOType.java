/*
 * Direction of a message, sent or received, with a display label and a lookup by constant name
 * that otherwise returns null.
 */
package com.quaritix.constant;

public enum IOType {
	OUT("发出"), IN("收到");

	private String _str;

	IOType(String str) {
		this._str = str;
	}

	public String str() {
		return _str;
	}

	public static IOType getFromString(String str) {
		return str.equals(OUT.toString()) ? OUT : str.equals(IN.toString()) ? IN : null;
	}

	

}
