// Stand-in for linkedin-j (com.googlecode.linkedin-j:linkedin-j-core): the API client.
package com.google.code.linkedinapi.client;

public interface LinkedInApiClient {
    void postNetworkUpdate(String updateText);
}
