/*
 * Declares the account calls for profile, quota, token check and disconnect, each returning an Api
 * typed by its result.
 */
package com.peldatia.android.bandsdk.apis;

import com.peldatia.android.bandsdk.entity.Profile;
import com.peldatia.android.bandsdk.entity.Quotas;
import com.peldatia.band.annotations.api.Api;

public interface AccountApis {

    Api<Profile> getProfile();

    Api<Quotas> getQuotas();

    Api<Void> validateAccessToken();

    Api<Void> disconnect();

}
