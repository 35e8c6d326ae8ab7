/*
 * Result codes for API replies, each holding a three-digit code whose first digit groups it, with
 * exception building an APIException tagged by that status, e.g. NOT_EXIST carrying code 101.
 */
package com.quaritix.dto;

public enum ResultStatus {

	OK("000"),

	// 1打头表示返回的申请数据，或者用户提交的数据未找到
	NOT_EXIST("101"),// 数据或文件不存在
	ALREADY_EXIST("102"), // 已存在
	UNSUPPORTED("103"), // 不支持的类型

	// 2打头表示由于客户端提交的原因导致请求失败
	BAD_REQUEST("201"), // 错误的请求
	AUTH_FAILURE("202"), // 请求未授权
	NO_PERMISSION("203"), // 请求的数据或接口无权访问
	FAILED("204"), // 执行失败

	// 3打头表示由于服务端问题导致请求失败的
	SYS_ERROR("301"); // 服务端出错

	private final String msgCode;

	public String getMsgCode() {
		return msgCode;
	}

	private ResultStatus(String msgCode) {
		this.msgCode = msgCode;
	}

	public APIException exception(String message) {
		return new APIException(this, message);
	}

}
