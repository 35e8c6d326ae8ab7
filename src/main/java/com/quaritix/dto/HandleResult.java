/*
 * Base class for typed answers such as BoxResult. Gson reads status into the ResultStatus enum by
 * constant name, so status text it does not know becomes null.
 */
package com.quaritix.dto;

import java.io.Serializable;

/**
 * The common part of every server answer: status (a ResultStatus name in the JSON) and message.
 * Gson fills it and its subclasses, which add the typed result.
 */
public class HandleResult implements Serializable {
	private static final long serialVersionUID = 1L;

	private ResultStatus status;
	private String message;

	public ResultStatus getStatus() {
		return status;
	}

	public void setStatus(ResultStatus status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
