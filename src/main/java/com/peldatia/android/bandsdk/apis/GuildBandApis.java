/*
 * Declares guild band calls: paged posts and notices by band key, creating a band by name, joining
 * with a name and a profile image file, and leaving.
 */
package com.peldatia.android.bandsdk.apis;

import com.peldatia.android.bandsdk.entity.BandKey;
import com.peldatia.android.bandsdk.entity.PostInfo;
import com.peldatia.band.annotations.api.Api;
import com.peldatia.band.annotations.api.Page;
import com.peldatia.band.annotations.api.Pageable;

import java.io.File;

public interface GuildBandApis {

    Api<Pageable<PostInfo>> getPosts(String bandKey, Page page);

    Api<Pageable<PostInfo>> getNotices(String bandKey, Page page);

    Api<BandKey> createBand(String bandName);

    Api<Void> joinBand(String bandKey, String name, File profileImageFile);

    Api<Void> leaveBand(String bandKey);

}
