package com.belnovia.tablet;

import com.belnovia.flightview_free.LinkedInPost;

/**
 * Tablet entry point that reuses LinkedInPost without changes.
 */
public class LinkedInLoginTablet extends LinkedInPost {
    // just utilizing the standard LinkedInPost
}
