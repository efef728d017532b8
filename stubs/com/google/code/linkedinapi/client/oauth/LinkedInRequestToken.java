// Stand-in for linkedin-j (com.googlecode.linkedin-j:linkedin-j-core): an OAuth request token with
// the URL where the user authorizes it.
package com.google.code.linkedinapi.client.oauth;

public class LinkedInRequestToken extends LinkedInOAuthToken {
    private String authorizationUrl;

    public LinkedInRequestToken(String token, String tokenSecret) {
        super(token, tokenSecret);
    }

    public String getAuthorizationUrl() {
        return authorizationUrl;
    }

}
