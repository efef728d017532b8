// Stand-in for linkedin-j (com.googlecode.linkedin-j:linkedin-j-core). LinkedIn has retired the
// v1 API, so every call of the clients made here fails with LinkedInApiClientException, as the
// library does when the service refuses a call.
package com.google.code.linkedinapi.client;

import com.google.code.linkedinapi.client.oauth.LinkedInAccessToken;

public class LinkedInApiClientFactory {

    private LinkedInApiClientFactory() {
    }

    public static LinkedInApiClientFactory newInstance(String consumerKey, String consumerSecret) {
        return new LinkedInApiClientFactory();
    }

    public LinkedInApiClient createLinkedInApiClient(LinkedInAccessToken accessToken) {
        return new LinkedInApiClient() {
            @Override
            public void postNetworkUpdate(String updateText) {
                throw new LinkedInApiClientException("LinkedIn API v1 is retired: network update not posted");
            }
        };
    }
}
