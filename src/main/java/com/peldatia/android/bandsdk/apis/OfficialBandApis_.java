/*
 * Builds Api descriptions for the official band endpoints on host key GAME. The listing calls
 * mirror the guild band ones: band key in the query, the Page appending its paging query, and
 * Pageable with PostInfo items. The membership check and join take no arguments, so their paths
 * carry no query and neither passes any map. join still passes 1 as the first constructor
 * argument, where the others pass 0.
 */
package com.peldatia.android.bandsdk.apis;

import com.peldatia.android.bandsdk.entity.OfficialBand;
import com.peldatia.android.bandsdk.entity.PostInfo;
import com.peldatia.band.annotations.api.Api;
import com.peldatia.band.annotations.api.Page;
import com.peldatia.band.annotations.api.Pageable;
import com.peldatia.band.annotations.api.Scheme;
import com.peldatia.band.annotations.util.HttpUrlTemplate;

import java.util.HashMap;

public class OfficialBandApis_ implements OfficialBandApis {

    private String host = "GAME";

    @Override
    public Api<Pageable<PostInfo>> getPosts(String bandKey, Page page) {
        Scheme scheme = Scheme.valueOf("CONDITIONAL");
        HttpUrlTemplate templ = new HttpUrlTemplate("/3rd/v2/officialband/posts?band_key={bandKey}");
        HashMap<String, Object> urlParams = new HashMap<String, Object>();
        urlParams.put("bandKey", bandKey);
        // A null page throws NullPointerException here, before any Api is built.
        String requestUrl = page.addPageQuery(templ.expand(urlParams).toString());
        Boolean hasSignatureInURL = false;
        return new Api<Pageable<PostInfo>>(0, scheme, host, requestUrl, null, null, hasSignatureInURL, Pageable.class, PostInfo.class);
    }

    @Override
    public Api<Pageable<PostInfo>> getNotices(String bandKey, Page page) {
        Scheme scheme = Scheme.valueOf("CONDITIONAL");
        HttpUrlTemplate templ = new HttpUrlTemplate("/3rd/v2/officialband/notices?band_key={bandKey}");
        HashMap<String, Object> urlParams = new HashMap<String, Object>();
        urlParams.put("bandKey", bandKey);
        String requestUrl = page.addPageQuery(templ.expand(urlParams).toString());
        Boolean hasSignatureInURL = false;
        return new Api<Pageable<PostInfo>>(0, scheme, host, requestUrl, null, null, hasSignatureInURL, Pageable.class, PostInfo.class);
    }

    @Override
    public Api<OfficialBand> isOfficialBandMember() {
        Scheme scheme = Scheme.valueOf("CONDITIONAL");
        // The request names no band, so nothing in it selects which band is checked.
        HttpUrlTemplate templ = new HttpUrlTemplate("/3rd/v2/officialband/is_member");
        HashMap<String, Object> urlParams = new HashMap<String, Object>();
        String requestUrl = templ.expand(urlParams).toString();
        Boolean hasSignatureInURL = false;
        return new Api<OfficialBand>(0, scheme, host, requestUrl, null, null, hasSignatureInURL, OfficialBand.class, OfficialBand.class);
    }

    @Override
    public Api<Void> joinOfficialBand() {
        Scheme scheme = Scheme.valueOf("CONDITIONAL");
        HttpUrlTemplate templ = new HttpUrlTemplate("/3rd/v2/officialband/join");
        HashMap<String, Object> urlParams = new HashMap<String, Object>();
        String requestUrl = templ.expand(urlParams).toString();
        Boolean hasSignatureInURL = false;
        // Both maps are null here, unlike guild band join, which passes a parameter map and a file
        // map.
        return new Api<Void>(1, scheme, host, requestUrl, null, null, hasSignatureInURL, Void.class, Void.class);
    }

}
