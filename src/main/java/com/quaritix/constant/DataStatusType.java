/*
 * Delivery states for a message, each with a Chinese display label, plus a lookup by constant name
 * and a shared timeout value.
 */
package com.quaritix.constant;

public enum DataStatusType {

	SENT("已发送"),
	SUCCESS("送达"), 
	FAIL_USERNOTEXIST("用户不存在"),
	FAIL_TIMEOUT("超时"),
	SUCCESS_SMS("该用户未注册Q信，本消息已转为短信发送到对方手机"),
	IN_QUEUE("排队中");
	
	/**
	 * Evaluates to 3000 as a long.
	 */
	public static long CHAT_TIMEOUT_DELAY = 3 * 1000l;
	private String _str;
	DataStatusType(String str){
		this._str = str;
	}
	
	public String str() {
    	return _str;
    }
    
	/**
	 * Matches on the constant name, not the label: "SENT" gives SENT, while "已发送" gives null; str
	 * must be non-null because equals is called on it.
	 */
	public static DataStatusType getFromString(String str) {
    	return str.equals(SENT.toString()) ?  SENT : str.equals(SUCCESS.toString()) ? SUCCESS 
    			: str.equals(FAIL_USERNOTEXIST.toString()) ? FAIL_USERNOTEXIST 
    			: str.equals(FAIL_TIMEOUT.toString()) ? FAIL_TIMEOUT
    			: str.equals(SUCCESS_SMS.toString()) ? SUCCESS_SMS
    			: str.equals(IN_QUEUE.toString()) ? IN_QUEUE
    			: null;
    }
}
