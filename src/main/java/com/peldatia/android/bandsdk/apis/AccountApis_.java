/*
 * Builds Api request descriptions for the account endpoints, all on host key GAME with the
 * CONDITIONAL scheme. Each path template has no placeholders and the url map stays empty, so the
 * url is the path itself, and no parameter or file map is passed. disconnect passes 1 as the first
 * constructor argument, as do the methods in other classes that send parameter maps, while the
 * other three pass 0.
 */
package com.peldatia.android.bandsdk.apis;

import com.peldatia.android.bandsdk.entity.Profile;
import com.peldatia.android.bandsdk.entity.Quotas;
import com.peldatia.band.annotations.api.Api;
import com.peldatia.band.annotations.api.Scheme;
import com.peldatia.band.annotations.util.HttpUrlTemplate;

import java.util.HashMap;

public class AccountApis_ implements AccountApis {

    /**
     * Host key handed to every Api built here; these /3rd/v1 and /3rd/v2 paths match the prefixes
     * in GameApiResponseDataParser.
     */
    private String host = "GAME";

    @Override
    public Api<Profile> getProfile() {
        // The scheme is looked up by name when the method runs, so a renamed Scheme constant fails
        // only at that point.
        Scheme scheme = Scheme.valueOf("CONDITIONAL");
        HttpUrlTemplate templ = new HttpUrlTemplate("/3rd/v2/profile");
        HashMap<String, Object> urlParams = new HashMap<String, Object>();
        String requestUrl = templ.expand(urlParams).toString();
        Boolean hasSignatureInURL = false;
        // Result and item class are both Profile because the reply is a single object, not a page
        // of items.
        return new Api<Profile>(0, scheme, host, requestUrl, null, null, hasSignatureInURL, Profile.class, Profile.class);
    }

    @Override
    public Api<Quotas> getQuotas() {
        Scheme scheme = Scheme.valueOf("CONDITIONAL");
        HttpUrlTemplate templ = new HttpUrlTemplate("/3rd/v1/me/quota");
        HashMap<String, Object> urlParams = new HashMap<String, Object>();
        String requestUrl = templ.expand(urlParams).toString();
        Boolean hasSignatureInURL = false;
        return new Api<Quotas>(0, scheme, host, requestUrl, null, null, hasSignatureInURL, Quotas.class, Quotas.class);
    }

    @Override
    public Api<Void> validateAccessToken() {
        Scheme scheme = Scheme.valueOf("CONDITIONAL");
        HttpUrlTemplate templ = new HttpUrlTemplate("/3rd/v1/check_access_token");
        HashMap<String, Object> urlParams = new HashMap<String, Object>();
        String requestUrl = templ.expand(urlParams).toString();
        Boolean hasSignatureInURL = false;
        // Void for both classes, so this call has no result entity to parse into.
        return new Api<Void>(0, scheme, host, requestUrl, null, null, hasSignatureInURL, Void.class, Void.class);
    }

    @Override
    public Api<Void> disconnect() {
        Scheme scheme = Scheme.valueOf("CONDITIONAL");
        HttpUrlTemplate templ = new HttpUrlTemplate("/3rd/v1/disconnect");
        HashMap<String, Object> urlParams = new HashMap<String, Object>();
        String requestUrl = templ.expand(urlParams).toString();
        Boolean hasSignatureInURL = false;
        // 1 here where the other account calls pass 0.
        return new Api<Void>(1, scheme, host, requestUrl, null, null, hasSignatureInURL, Void.class, Void.class);
    }

}
