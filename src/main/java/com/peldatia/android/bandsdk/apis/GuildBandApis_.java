/*
 * Builds Api descriptions for the guild band endpoints on host key GAME. The two listing calls put
 * the band key in the query and let the Page append its paging query; they are typed Pageable with
 * PostInfo items. Create, join and leave send their data in parameter maps and pass 1 as the first
 * constructor argument. join is the only call here that puts an entry in the file map.
 */
package com.peldatia.android.bandsdk.apis;

import com.peldatia.android.bandsdk.entity.BandKey;
import com.peldatia.android.bandsdk.entity.PostInfo;
import com.peldatia.band.annotations.api.Api;
import com.peldatia.band.annotations.api.Page;
import com.peldatia.band.annotations.api.Pageable;
import com.peldatia.band.annotations.api.Scheme;
import com.peldatia.band.annotations.util.HttpUrlTemplate;

import java.io.File;
import java.util.HashMap;

public class GuildBandApis_ implements GuildBandApis {

    private String host = "GAME";

    @Override
    public Api<Pageable<PostInfo>> getPosts(String bandKey, Page page) {
        Scheme scheme = Scheme.valueOf("CONDITIONAL");
        HttpUrlTemplate templ = new HttpUrlTemplate("/3rd/v2/guildband/posts?band_key={bandKey}");
        HashMap<String, Object> urlParams = new HashMap<String, Object>();
        urlParams.put("bandKey", bandKey);
        // The band key is expanded first and the paging query is added to that result. A null page
        // throws NullPointerException here, before any Api is built.
        String requestUrl = page.addPageQuery(templ.expand(urlParams).toString());
        Boolean hasSignatureInURL = false;
        // Wrapper and element types are passed as two classes because a class literal such as
        // Pageable<PostInfo>.class cannot be written in Java.
        return new Api<Pageable<PostInfo>>(0, scheme, host, requestUrl, null, null, hasSignatureInURL, Pageable.class, PostInfo.class);
    }

    @Override
    public Api<Pageable<PostInfo>> getNotices(String bandKey, Page page) {
        Scheme scheme = Scheme.valueOf("CONDITIONAL");
        HttpUrlTemplate templ = new HttpUrlTemplate("/3rd/v2/guildband/notices?band_key={bandKey}");
        HashMap<String, Object> urlParams = new HashMap<String, Object>();
        urlParams.put("bandKey", bandKey);
        // Same as getPosts apart from the notices path.
        String requestUrl = page.addPageQuery(templ.expand(urlParams).toString());
        Boolean hasSignatureInURL = false;
        return new Api<Pageable<PostInfo>>(0, scheme, host, requestUrl, null, null, hasSignatureInURL, Pageable.class, PostInfo.class);
    }

    @Override
    public Api<BandKey> createBand(String bandName) {
        Scheme scheme = Scheme.valueOf("CONDITIONAL");
        HttpUrlTemplate templ = new HttpUrlTemplate("/3rd/v2/guildband/create");
        HashMap<String, Object> urlParams = new HashMap<String, Object>();
        HashMap<String, Object> paramBag = new HashMap<String, Object>();
        // Only the band name is sent; the reply is typed as a BandKey.
        paramBag.put("band_name", bandName);
        HashMap<String, Object> fileBag = new HashMap<String, Object>();
        String requestUrl = templ.expand(urlParams).toString();
        Boolean hasSignatureInURL = false;
        return new Api<BandKey>(1, scheme, host, requestUrl, paramBag, fileBag, hasSignatureInURL, BandKey.class, BandKey.class);
    }

    @Override
    public Api<Void> joinBand(String bandKey, String name, File profileImageFile) {
        Scheme scheme = Scheme.valueOf("CONDITIONAL");
        HttpUrlTemplate templ = new HttpUrlTemplate("/3rd/v2/guildband/join");
        HashMap<String, Object> urlParams = new HashMap<String, Object>();
        HashMap<String, Object> paramBag = new HashMap<String, Object>();
        paramBag.put("band_key", bandKey);
        paramBag.put("name", name);
        HashMap<String, Object> fileBag = new HashMap<String, Object>();
        // The image File goes in the file map under profile_image_file, apart from the text
        // parameters in paramBag.
        fileBag.put("profile_image_file", profileImageFile);
        String requestUrl = templ.expand(urlParams).toString();
        Boolean hasSignatureInURL = false;
        return new Api<Void>(1, scheme, host, requestUrl, paramBag, fileBag, hasSignatureInURL, Void.class, Void.class);
    }

    @Override
    public Api<Void> leaveBand(String bandKey) {
        Scheme scheme = Scheme.valueOf("CONDITIONAL");
        HttpUrlTemplate templ = new HttpUrlTemplate("/3rd/v2/guildband/leave");
        HashMap<String, Object> urlParams = new HashMap<String, Object>();
        HashMap<String, Object> paramBag = new HashMap<String, Object>();
        // Here the band key is sent in the parameter map, while the listing calls put it in the
        // query.
        paramBag.put("band_key", bandKey);
        HashMap<String, Object> fileBag = new HashMap<String, Object>();
        String requestUrl = templ.expand(urlParams).toString();
        Boolean hasSignatureInURL = false;
        return new Api<Void>(1, scheme, host, requestUrl, paramBag, fileBag, hasSignatureInURL, Void.class, Void.class);
    }

}
