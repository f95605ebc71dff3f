/*
 * Declares calls to list bands and to post content to a band chosen by its key.
 */
package com.peldatia.android.bandsdk.apis;

import com.peldatia.android.bandsdk.entity.Bands;
import com.peldatia.band.annotations.api.Api;

public interface BandApis {

    Api<Bands> bands();

    Api<Void> post(String bandKey, String body, String imageUrl, String title, String appExecParam,
                   String url);

}
