/*
 * Declares the OAuth calls: the authorize step, issuing and refreshing an access token with a
 * timestamp and secret key, and an acknowledgement after a successful refresh.
 */
package com.peldatia.android.bandsdk.apis;

import com.peldatia.android.bandsdk.entity.AccessToken;
import com.peldatia.band.annotations.api.Api;

public interface AuthApis {

    Api<Void> authorize(String clientId, String locale, String keyHash);

    Api<AccessToken> issueAccessToken(String clientId, String code, long timestamp, String secretKey);

    Api<AccessToken> refreshAccessToken(String clientId, String refreshToken, long timestamp, String secretKey);

    Api<Void> sendAckForRefreshSuccess(String refreshToken);

}
