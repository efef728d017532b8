// Stand-in for linkedin-j (com.googlecode.linkedin-j:linkedin-j-core): an OAuth 1.0a token and its secret.
package com.google.code.linkedinapi.client.oauth;

public abstract class LinkedInOAuthToken {
    private final String token;
    private final String tokenSecret;

    protected LinkedInOAuthToken(String token, String tokenSecret) {
        this.token = token;
        this.tokenSecret = tokenSecret;
    }

    public String getToken() {
        return token;
    }

    public String getTokenSecret() {
        return tokenSecret;
    }
}
