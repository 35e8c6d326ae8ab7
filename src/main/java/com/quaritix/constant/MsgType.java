/*
 * Three message kinds, safe, SOS and location, each with a label; getFromString maps a constant
 * name such as "MSG_SOS" back, else null.
 */
package com.quaritix.constant;

public enum MsgType {

	MSG_SAFE("平安"), MSG_SOS("SOS"), MSG_LOCATION("位置");

	private String _str;

	MsgType(String str) {
		this._str = str;
	}

	public String str() {
		return _str;
	}

	public static MsgType getFromString(String str) {
		return str.equals(MSG_SAFE.toString()) ? MSG_SAFE
				: str.equals(MSG_SOS.toString()) ? MSG_SOS : str.equals(MSG_LOCATION.toString()) ? MSG_LOCATION : null;
	}

}
