/*
 * Declares one call that lists a band's members, with a flag to exclude the caller.
 */
package com.peldatia.android.bandsdk.apis;

import com.peldatia.android.bandsdk.entity.Members;
import com.peldatia.band.annotations.api.Api;

public interface MemberApis {

    Api<Members> members(String bandKey, boolean excludeMyself);

}
