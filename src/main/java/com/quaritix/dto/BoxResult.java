/*
 * Gson fills result from the answer's "result" object; status and message come from HandleResult.
 */
package com.quaritix.dto;

/**
 * Server answer of box/get and box/update.
 */
@SuppressWarnings("serial")
public class BoxResult extends HandleResult {

	private BoxDto result;

	public BoxDto getResult() {
		return result;
	}
}
