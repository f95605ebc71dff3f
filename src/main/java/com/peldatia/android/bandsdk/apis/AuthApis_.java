/*
 * Builds Api request descriptions for the /oauth2 endpoints on host key AUTH, whose responses
 * AuthApiResponseDataParser handles. authorize uses the CONDITIONAL scheme, while the token and
 * acknowledgement calls use HTTPS. The two token calls sign their query. They expand the unsigned
 * url, compute an HmacSHA256 signature over that exact string with the secret key, and then append
 * it as a signature parameter. The signed text is therefore everything before &signature.
 * hasSignatureInURL is false in every method, even the signed ones.
 */
package com.peldatia.android.bandsdk.apis;

import com.peldatia.android.bandsdk.entity.AccessToken;
import com.peldatia.band.annotations.api.Api;
import com.peldatia.band.annotations.api.Scheme;
import com.peldatia.band.annotations.util.HttpUrlTemplate;
import com.peldatia.band.annotations.util.UrlEncrypter;

import java.util.HashMap;

public class AuthApis_ implements AuthApis {

    private String host = "AUTH";

    @Override
    public Api<Void> authorize(String clientId, String locale, String keyHash) {
        Scheme scheme = Scheme.valueOf("CONDITIONAL");
        // Only clientId, locale and keyHash come from the arguments. response_type and
        // redirect_uri are fixed in the template.
        HttpUrlTemplate templ = new HttpUrlTemplate("/oauth2/authorize?response_type=code&client_id={clientId}&locale={locale}&key_hash={keyHash}&redirect_uri=bandsdkinapp://authorize/app");
        HashMap<String, Object> urlParams = new HashMap<String, Object>();
        urlParams.put("clientId", clientId);
        urlParams.put("locale", locale);
        urlParams.put("keyHash", keyHash);
        String requestUrl = templ.expand(urlParams).toString();
        Boolean hasSignatureInURL = false;
        return new Api<Void>(0, scheme, host, requestUrl, null, null, hasSignatureInURL, Void.class, Void.class);
    }

    @Override
    public Api<AccessToken> issueAccessToken(String clientId, String code, long timestamp, String secretKey) {
        Scheme scheme = Scheme.valueOf("HTTPS");
        // The signature is computed over this expanded string, so changing the parameter order,
        // spelling or values changes what the server must verify.
        HttpUrlTemplate templ = new HttpUrlTemplate("/oauth2/token?auth_version=1&client_id={clientId}&code={code}&grant_type=authorization_code&timestamp={timestamp}");
        HashMap<String, Object> urlParams = new HashMap<String, Object>();
        urlParams.put("clientId", clientId);
        urlParams.put("code", code);
        urlParams.put("timestamp", timestamp);
        String sig_unsigned = templ.expand(urlParams).toString();
        HashMap<String, Object> signatureParam = new HashMap<String, Object>();
        // The signed input is the whole expanded path and query, starting at /oauth2/token?, not
        // the parameter values alone.
        signatureParam.put("signature", new UrlEncrypter("HmacSHA256").encryptSignature(secretKey, sig_unsigned));
        // The already expanded url becomes the literal start of a second template, so only
        // {signature} is filled in. For example, ...&timestamp=T becomes
        // ...&timestamp=T&signature=S.
        templ = new HttpUrlTemplate(new StringBuilder(sig_unsigned).append("&signature={signature}").toString());
        String requestUrl = templ.expand(signatureParam).toString();
        Boolean hasSignatureInURL = false;
        return new Api<AccessToken>(0, scheme, host, requestUrl, null, null, hasSignatureInURL, AccessToken.class, AccessToken.class);
    }

    @Override
    public Api<AccessToken> refreshAccessToken(String clientId, String refreshToken, long timestamp, String secretKey) {
        Scheme scheme = Scheme.valueOf("HTTPS");
        HttpUrlTemplate templ = new HttpUrlTemplate("/oauth2/token?auth_version=1&client_id={clientId}&grant_type=refresh_token&refresh_token={refreshToken}&timestamp={timestamp}");
        HashMap<String, Object> urlParams = new HashMap<String, Object>();
        urlParams.put("clientId", clientId);
        urlParams.put("refreshToken", refreshToken);
        urlParams.put("timestamp", timestamp);
        // Same signing steps as issueAccessToken, with grant_type=refresh_token and the refresh
        // token where the code was.
        String sig_unsigned = templ.expand(urlParams).toString();
        HashMap<String, Object> signatureParam = new HashMap<String, Object>();
        signatureParam.put("signature", new UrlEncrypter("HmacSHA256").encryptSignature(secretKey, sig_unsigned));
        templ = new HttpUrlTemplate(new StringBuilder(sig_unsigned).append("&signature={signature}").toString());
        String requestUrl = templ.expand(signatureParam).toString();
        Boolean hasSignatureInURL = false;
        return new Api<AccessToken>(0, scheme, host, requestUrl, null, null, hasSignatureInURL, AccessToken.class, AccessToken.class);
    }

    @Override
    public Api<Void> sendAckForRefreshSuccess(String refreshToken) {
        // HTTPS but unsigned: the refresh token is the only query parameter.
        Scheme scheme = Scheme.valueOf("HTTPS");
        HttpUrlTemplate templ = new HttpUrlTemplate("/oauth2/ack_refresh_token?refresh_token={refreshToken}");
        HashMap<String, Object> urlParams = new HashMap<String, Object>();
        urlParams.put("refreshToken", refreshToken);
        String requestUrl = templ.expand(urlParams).toString();
        Boolean hasSignatureInURL = false;
        return new Api<Void>(0, scheme, host, requestUrl, null, null, hasSignatureInURL, Void.class, Void.class);
    }

}
