/*
 * Parses responses for request paths that start with /oauth2. A 200 status goes through the
 * inherited V0 parsing. Any other status yields an ApiResponse with the auth error code and the
 * body parsed as result data.
 */
package com.peldatia.android.bandsdk.api.response;

import com.android.volley.NetworkResponse;
import com.peldatia.android.bandsdk.constant.ErrorType;
import com.peldatia.band.annotations.api.ApiResponse;
import com.peldatia.band.annotations.api.parser.data.V0ResponseDataParser;

import java.io.IOException;

import org.json.JSONException;

public class AuthApiResponseDataParser extends V0ResponseDataParser {

    @Override
    public boolean isParsable(String url) {
        // A plain prefix test on the path, so a url without the leading slash, or with scheme and
        // host in front, does not match.
        return url.startsWith("/oauth2");
    }

    @Override
    public <T> ApiResponse<T> parse(NetworkResponse response, Class<T> resultClass, Class resultItemClass) throws IOException, JSONException, ReflectiveOperationException {
        if (response.statusCode != 200) {
            // Any non-200 answer is an auth error; its body is still parsed as the result
            return new ApiResponse<>(ErrorType.AUTH_ERROR.getErrorCode(),
                    parseResultData(null, getResponseData(response), resultClass, resultItemClass), null);
        }
        return super.parse(response, resultClass, resultItemClass);
    }

}
