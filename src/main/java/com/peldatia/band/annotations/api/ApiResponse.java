/*
 * Carries a parsed call result: the result code, the typed result data on success and the error
 * JSON otherwise, as the V1 and V0 parsers fill them.
 */
package com.peldatia.band.annotations.api;

import org.json.JSONObject;

public class ApiResponse<T> {
    protected int resultCode;
    protected T resultData;
    protected JSONObject errorData;

    public ApiResponse(int resultCode, T resultData, JSONObject errorData) {
        this.resultCode = resultCode;
        this.resultData = resultData;
        this.errorData = errorData;
    }

    public int getResultCode() {
        return resultCode;
    }

    public T getResultData() {
        return resultData;
    }

    public JSONObject getErrorData() {
        return errorData;
    }

}
