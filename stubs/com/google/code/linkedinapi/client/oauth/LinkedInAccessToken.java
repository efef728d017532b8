// Stand-in for linkedin-j (com.googlecode.linkedin-j:linkedin-j-core): an OAuth access token.
package com.google.code.linkedinapi.client.oauth;

public class LinkedInAccessToken extends LinkedInOAuthToken {

    public LinkedInAccessToken(String token, String tokenSecret) {
        super(token, tokenSecret);
    }
}
