package com.vellafen.wiztom.billing;

/**
 * The outcome of a billing operation: the store's response code (0 is success; the helper's own
 * failures are negative) and a message.
 */
public class BillingResult {
	private final int responseCode;
	private final String message;

	public BillingResult(int responseCode, String message) {
		this.responseCode = responseCode;
		this.message = message + " (response: " + responseCode + ")";
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return responseCode == BillingHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
