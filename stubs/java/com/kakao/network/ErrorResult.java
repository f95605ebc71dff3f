// Stand-in for the Kakao SDK's com.kakao.network.ErrorResult: the error a Kakao call hands to onFailure.
package com.kakao.network;

public class ErrorResult {
	private final String errorMessage;

	public ErrorResult(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
