/*
 * Builds Api descriptions for the chat message and invite endpoints on host key GAME. Both methods
 * fill identical parameter maps and differ only in their path. Each passes 1 as the first
 * constructor argument and an empty file map. Their /3rd/v2.1 paths still match the /3rd/v2 prefix
 * that GameApiResponseDataParser checks.
 */
package com.peldatia.android.bandsdk.apis;

import com.peldatia.band.annotations.api.Api;
import com.peldatia.band.annotations.api.Scheme;
import com.peldatia.band.annotations.util.HttpUrlTemplate;

import java.util.HashMap;

public class ChatApis_ implements ChatApis {

    private String host = "GAME";

    @Override
    public Api<Void> message(String userKey, String bandKey, String title, String body, String imageUrl,
                             String customUrl) {
        Scheme scheme = Scheme.valueOf("CONDITIONAL");
        HttpUrlTemplate templ = new HttpUrlTemplate("/3rd/v2.1/chat/message");
        HashMap<String, Object> urlParams = new HashMap<String, Object>();
        HashMap<String, Object> paramBag = new HashMap<String, Object>();
        // Wire keys differ from the argument names: userKey is sent as receiver_key and body as
        // message.
        paramBag.put("band_key", bandKey);
        paramBag.put("custom_url", customUrl);
        paramBag.put("image_url", imageUrl);
        paramBag.put("message", body);
        paramBag.put("receiver_key", userKey);
        paramBag.put("title", title);
        // No files are sent; the map is empty rather than null.
        HashMap<String, Object> fileBag = new HashMap<String, Object>();
        String requestUrl = templ.expand(urlParams).toString();
        Boolean hasSignatureInURL = false;
        return new Api<Void>(1, scheme, host, requestUrl, paramBag, fileBag, hasSignatureInURL, Void.class, Void.class);
    }

    @Override
    public Api<Void> invite(String userKey, String bandKey, String title, String body, String imageUrl,
                            String customUrl) {
        Scheme scheme = Scheme.valueOf("CONDITIONAL");
        // Only this path differs from message, so any change to the parameter mapping has to be
        // made in both methods.
        HttpUrlTemplate templ = new HttpUrlTemplate("/3rd/v2.1/chat/invite");
        HashMap<String, Object> urlParams = new HashMap<String, Object>();
        HashMap<String, Object> paramBag = new HashMap<String, Object>();
        paramBag.put("band_key", bandKey);
        paramBag.put("custom_url", customUrl);
        paramBag.put("image_url", imageUrl);
        paramBag.put("message", body);
        paramBag.put("receiver_key", userKey);
        paramBag.put("title", title);
        HashMap<String, Object> fileBag = new HashMap<String, Object>();
        String requestUrl = templ.expand(urlParams).toString();
        Boolean hasSignatureInURL = false;
        return new Api<Void>(1, scheme, host, requestUrl, paramBag, fileBag, hasSignatureInURL, Void.class, Void.class);
    }

}
