/*
 * Builds the Api for the connected-friends endpoint on host key GAME. It uses a fixed path with no
 * query, no maps, the CONDITIONAL scheme and 0 as the first constructor argument, with Friends as
 * both result and item class.
 */
package com.peldatia.android.bandsdk.apis;

import com.peldatia.android.bandsdk.entity.Friends;
import com.peldatia.band.annotations.api.Api;
import com.peldatia.band.annotations.api.Scheme;
import com.peldatia.band.annotations.util.HttpUrlTemplate;

import java.util.HashMap;

public class FriendApis_ implements FriendApis {

    private String host = "GAME";

    @Override
    public Api<Friends> friends() {
        Scheme scheme = Scheme.valueOf("CONDITIONAL");
        HttpUrlTemplate templ = new HttpUrlTemplate("/3rd/v2/friends/connected");
        HashMap<String, Object> urlParams = new HashMap<String, Object>();
        String requestUrl = templ.expand(urlParams).toString();
        Boolean hasSignatureInURL = false;
        return new Api<Friends>(0, scheme, host, requestUrl, null, null, hasSignatureInURL, Friends.class, Friends.class);
    }

}
