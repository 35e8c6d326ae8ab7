/*
 * Checked exception carrying a ResultStatus and a message; getMessage returns the stored message,
 * since the implicit super() leaves Throwable's own message unset.
 */
package com.quaritix.dto;

public class APIException extends Exception {
	private static final long serialVersionUID = 1L;

	private String message;
	private ResultStatus resultStatus;

	public APIException(ResultStatus resultStatus, String message) {
		this.message = message;
		this.resultStatus = resultStatus;
	}

	public ResultStatus getResultStatus() {
		return resultStatus;
	}

	public String getMessage() {
		return message;
	}

}
