/*
 * Fetches an access token as text from an authorization endpoint over HTTP, passing the
 * subscription key as the Subscription-Key query parameter.
 */
package com.zalnevan.translate;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class MicrosoftAccessToken {
    public String access_token;
    public String token_type;
    public String expires_in;
    public String scope;

    /**
     * Returns the whole response body, decoded as UTF-8 and joined with its line breaks removed,
     * when the status is 200; any other status, or an exception (printed with printStackTrace),
     * gives an empty string.
     */
    public static String getAccessToken(String auth_url, String tenantid, String clientid, String clientsecret) {
        String charset = StandardCharsets.UTF_8.name();
        String inputLine = "";
        HttpURLConnection con = null;
        try {
            URL obj = new URL(auth_url+"?Subscription-Key="+clientsecret);
            con = (HttpURLConnection) obj.openConnection();
            con.setDoOutput(true);
            con.connect();
            int responseCode = con.getResponseCode();
            if( responseCode == HttpURLConnection.HTTP_OK ) {
                // try-with-resources closes the reader even when reading throws.
                try (BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), charset))) {
                    StringBuffer response = new StringBuffer();
                    String responseline = "";
                    while ((responseline = br.readLine()) != null) {
                        response.append(responseline);
                    }
                    inputLine = response.toString();
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return inputLine;
    }
}
