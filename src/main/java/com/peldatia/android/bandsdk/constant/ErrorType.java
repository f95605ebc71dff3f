/*
 * Pairs each error kind with its numeric error code; AUTH_ERROR carries 10401.
 */
package com.peldatia.android.bandsdk.constant;

public enum ErrorType {
	AUTH_ERROR(10401);

	private final int errorCode;

	ErrorType(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
