/*
 * Response holding a list of PartnerDto, with status and message kept in the inherited
 * HandleResult fields.
 */
package com.quaritix.dto;

import java.util.List;

@SuppressWarnings("serial")
public class PartnerResult extends HandleResult {

	private List<PartnerDto> result;

	public List<PartnerDto> getResult() {
		return result;
	}

	public void setResult(List<PartnerDto> result) {
		this.result = result;
	}

	public PartnerResult(ResultStatus status, List<PartnerDto> result) {
		this.result = result;
		super.setStatus(status);
	}

	public PartnerResult() {
	}

	public PartnerResult(ResultStatus status, String message) {
		// The enum name, not its code, is prefixed: FAILED with "x" gives "[FAILED]x"; the result
		// list stays null.
		if (status != null)
			super.setMessage("[" + status.toString() + "]" + message);
		else
			super.setMessage(message);
		super.setStatus(status);
	}

	public PartnerResult(List<PartnerDto> result) {
		// Status defaults to OK here.
		super.setStatus(ResultStatus.OK);
		this.result = result;
	}
}
