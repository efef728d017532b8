// Stand-in for Facebook Audience Network (com.facebook.ads): which parts of an ad are cached before it is shown.
package com.facebook.ads;

public enum CacheFlag {
    ALL
}
