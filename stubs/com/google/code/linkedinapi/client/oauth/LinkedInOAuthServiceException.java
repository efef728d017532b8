// Stand-in for linkedin-j (com.googlecode.linkedin-j:linkedin-j-core): the error of the OAuth service.
package com.google.code.linkedinapi.client.oauth;

public class LinkedInOAuthServiceException extends RuntimeException {

    public LinkedInOAuthServiceException(String message) {
        super(message);
    }
}
