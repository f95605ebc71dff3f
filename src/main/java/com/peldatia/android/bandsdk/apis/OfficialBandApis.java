/*
 * Declares official band calls: paged posts and notices by band key, a membership check returning
 * OfficialBand, and joining, which takes no band key.
 */
package com.peldatia.android.bandsdk.apis;

import com.peldatia.android.bandsdk.entity.OfficialBand;
import com.peldatia.android.bandsdk.entity.PostInfo;
import com.peldatia.band.annotations.api.Api;
import com.peldatia.band.annotations.api.Page;
import com.peldatia.band.annotations.api.Pageable;

public interface OfficialBandApis {

    Api<Pageable<PostInfo>> getPosts(String bandKey, Page page);

    Api<Pageable<PostInfo>> getNotices(String bandKey, Page page);

    Api<OfficialBand> isOfficialBandMember();

    Api<Void> joinOfficialBand();

}
