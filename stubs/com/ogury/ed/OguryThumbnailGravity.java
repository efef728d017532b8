// Stand-in for the Ogury SDK, com.ogury.ed.OguryThumbnailGravity: the corner a thumbnail ad sits in.
package com.ogury.ed;

public enum OguryThumbnailGravity {
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT
}
