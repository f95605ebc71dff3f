/*
 * Builds the Api for the band members endpoint on host key GAME, with the band key and the exclude
 * flag both placed in the query.
 */
package com.peldatia.android.bandsdk.apis;

import com.peldatia.android.bandsdk.entity.Members;
import com.peldatia.band.annotations.api.Api;
import com.peldatia.band.annotations.api.Scheme;
import com.peldatia.band.annotations.util.HttpUrlTemplate;

import java.util.HashMap;

public class MemberApis_ implements MemberApis {

    private String host = "GAME";

    @Override
    public Api<Members> members(String bandKey, boolean excludeMyself) {
        Scheme scheme = Scheme.valueOf("CONDITIONAL");
        // This /3rd/v2.1 path still starts with /3rd/v2, so GameApiResponseDataParser accepts its
        // responses.
        HttpUrlTemplate templ = new HttpUrlTemplate("/3rd/v2.1/band/members?band_key={bandKey}&exclude_myself={excludeMyself}");
        HashMap<String, Object> urlParams = new HashMap<String, Object>();
        urlParams.put("bandKey", bandKey);
        // The primitive flag is autoboxed into the map and filled into exclude_myself during
        // expansion.
        urlParams.put("excludeMyself", excludeMyself);
        String requestUrl = templ.expand(urlParams).toString();
        Boolean hasSignatureInURL = false;
        return new Api<Members>(0, scheme, host, requestUrl, null, null, hasSignatureInURL, Members.class, Members.class);
    }

}
