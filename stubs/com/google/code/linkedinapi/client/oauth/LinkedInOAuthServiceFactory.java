// Stand-in for linkedin-j (com.googlecode.linkedin-j:linkedin-j-core). LinkedIn has retired the
// v1 API and its OAuth 1.0a endpoints, so every token request fails with
// LinkedInOAuthServiceException, as the library does when the service refuses it.
package com.google.code.linkedinapi.client.oauth;

public class LinkedInOAuthServiceFactory {

    private static LinkedInOAuthServiceFactory instance;

    private LinkedInOAuthServiceFactory() {
    }

    public static synchronized LinkedInOAuthServiceFactory getInstance() {
        if (instance == null) {
            instance = new LinkedInOAuthServiceFactory();
        }
        return instance;
    }

    public LinkedInOAuthService createLinkedInOAuthService(String consumerKey, String consumerSecret, String scope) {
        return new LinkedInOAuthService() {
            @Override
            public LinkedInRequestToken getOAuthRequestToken(String callbackUrl) {
                throw new LinkedInOAuthServiceException("LinkedIn OAuth 1.0a (API v1) is retired: no request token");
            }

            @Override
            public LinkedInAccessToken getOAuthAccessToken(LinkedInRequestToken requestToken, String oauthVerifier) {
                throw new LinkedInOAuthServiceException("LinkedIn OAuth 1.0a (API v1) is retired: no access token");
            }
        };
    }
}
