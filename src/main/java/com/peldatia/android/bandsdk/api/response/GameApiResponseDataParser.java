/*
 * Sends responses for paths starting with /v1, /3rd/v1 or /3rd/v2 to the inherited V1 parsing.
 */
package com.peldatia.android.bandsdk.api.response;

import com.peldatia.band.annotations.api.parser.data.V1ResponseDataParser;

public class GameApiResponseDataParser extends V1ResponseDataParser {

    @Override
    public boolean isParsable(String url) {
        // Paths under /3rd/v2.1 also pass, since they begin with /3rd/v2.
        return url.startsWith("/v1") || url.startsWith("/3rd/v1") || url.startsWith("/3rd/v2");
    }

}
