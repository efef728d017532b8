package com.belnovia.tablet;

import com.belnovia.flightview.TwitterPost;

/**
 * Tablet entry point that reuses TwitterPost without changes.
 */
public class TwitterLoginTablet extends TwitterPost {    
    // just utilizing the standard TwitterPost
}
