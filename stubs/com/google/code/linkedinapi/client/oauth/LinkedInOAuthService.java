// Stand-in for linkedin-j (com.googlecode.linkedin-j:linkedin-j-core): the OAuth 1.0a service.
package com.google.code.linkedinapi.client.oauth;

public interface LinkedInOAuthService {
    LinkedInRequestToken getOAuthRequestToken(String callbackUrl);

    LinkedInAccessToken getOAuthAccessToken(LinkedInRequestToken requestToken, String oauthVerifier);
}
