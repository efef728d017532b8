// Stand-in for linkedin-j (com.googlecode.linkedin-j:linkedin-j-core): the error of an API call.
package com.google.code.linkedinapi.client;

public class LinkedInApiClientException extends RuntimeException {

    public LinkedInApiClientException(String message) {
        super(message);
    }
}
