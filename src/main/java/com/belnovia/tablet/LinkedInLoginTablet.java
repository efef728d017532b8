package com.belnovia.tablet;

import com.belnovia.flightview.LinkedInPost;

/**
 * Tablet entry point that reuses LinkedInPost without changes.
 */
public class LinkedInLoginTablet extends LinkedInPost {
    // just utilizing the standard LinkedInPost
}
