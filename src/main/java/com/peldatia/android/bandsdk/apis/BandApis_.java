/*
 * Builds Api descriptions for listing bands and for posting to a band, on host key GAME. bands is
 * a plain request with no maps. post sends its content in a parameter map with an empty file map
 * and passes 1 as the first constructor argument.
 */
package com.peldatia.android.bandsdk.apis;

import com.peldatia.android.bandsdk.entity.Bands;
import com.peldatia.band.annotations.api.Api;
import com.peldatia.band.annotations.api.Scheme;
import com.peldatia.band.annotations.util.HttpUrlTemplate;

import java.util.HashMap;

public class BandApis_ implements BandApis {

    private String host = "GAME";

    @Override
    public Api<Bands> bands() {
        Scheme scheme = Scheme.valueOf("CONDITIONAL");
        HttpUrlTemplate templ = new HttpUrlTemplate("/3rd/v1/bands");
        HashMap<String, Object> urlParams = new HashMap<String, Object>();
        String requestUrl = templ.expand(urlParams).toString();
        Boolean hasSignatureInURL = false;
        return new Api<Bands>(0, scheme, host, requestUrl, null, null, hasSignatureInURL, Bands.class, Bands.class);
    }

    @Override
    public Api<Void> post(String bandKey, String body, String imageUrl, String title, String appExecParam,
                          String url) {
        Scheme scheme = Scheme.valueOf("CONDITIONAL");
        // The path has no placeholders and urlParams stays empty, so all post data travels in
        // paramBag rather than in the query.
        HttpUrlTemplate templ = new HttpUrlTemplate("/3rd/v2/band/post");
        HashMap<String, Object> urlParams = new HashMap<String, Object>();
        HashMap<String, Object> paramBag = new HashMap<String, Object>();
        // Wire keys differ from the argument names: url is sent as custom_url, title as sub_title
        // and appExecParam as sub_text.
        paramBag.put("band_key", bandKey);
        paramBag.put("body", body);
        paramBag.put("custom_url", url);
        paramBag.put("image_url", imageUrl);
        paramBag.put("sub_text", appExecParam);
        paramBag.put("sub_title", title);
        // No file is sent, but an empty map is passed rather than null.
        HashMap<String, Object> fileBag = new HashMap<String, Object>();
        String requestUrl = templ.expand(urlParams).toString();
        Boolean hasSignatureInURL = false;
        return new Api<Void>(1, scheme, host, requestUrl, paramBag, fileBag, hasSignatureInURL, Void.class, Void.class);
    }

}
