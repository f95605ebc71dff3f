/*
 * Declares one call that returns connected friends as a Friends result.
 */
package com.peldatia.android.bandsdk.apis;

import com.peldatia.android.bandsdk.entity.Friends;
import com.peldatia.band.annotations.api.Api;

public interface FriendApis {

    Api<Friends> friends();

}
