/*
 * Declares chat calls that send a message or an invitation to a user within a band; both take the
 * same six arguments.
 */
package com.peldatia.android.bandsdk.apis;

import com.peldatia.band.annotations.api.Api;

public interface ChatApis {

    Api<Void> message(String userKey, String bandKey, String title, String body, String imageUrl,
                      String customUrl);

    Api<Void> invite(String userKey, String bandKey, String title, String body, String imageUrl,
                     String customUrl);

}
