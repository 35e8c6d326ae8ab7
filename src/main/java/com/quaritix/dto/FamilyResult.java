/*
 * Response holding a list of FamilyDto, with status and message kept in the inherited HandleResult
 * fields.
 */
package com.quaritix.dto;

import java.util.List;

@SuppressWarnings("serial")
public class FamilyResult extends HandleResult {

	private List<FamilyDto> result;

	public List<FamilyDto> getResult() {
		return result;
	}

	public void setResult(List<FamilyDto> result) {
		this.result = result;
	}

	public FamilyResult(ResultStatus status, List<FamilyDto> result) {
		this.result = result;
		super.setStatus(status);
	}

	public FamilyResult() {
	}

	public FamilyResult(ResultStatus status, String message) {
		// Prefixes the status name, so NOT_EXIST with "no data" gives "[NOT_EXIST]no data"; the
		// result list stays null.
		if (status != null)
			super.setMessage("[" + status.toString() + "]" + message);
		else
			super.setMessage(message);
		super.setStatus(status);
	}

	public FamilyResult(List<FamilyDto> result) {
		// Status defaults to OK here.
		super.setStatus(ResultStatus.OK);
		this.result = result;
	}
}
