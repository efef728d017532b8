// Stand-in for the Prebid Mobile SDK, org.prebid.mobile.NativeImageAsset: a requested image.
package org.prebid.mobile;

public class NativeImageAsset extends NativeAsset {

    public enum IMAGE_TYPE {
        ICON,
        MAIN
    }

    private final int minimumWidth;
    private final int minimumHeight;
    private final int width;
    private final int height;
    private IMAGE_TYPE imageType;

    public NativeImageAsset(int minimumWidth, int minimumHeight, int width, int height) {
        this.minimumWidth = minimumWidth;
        this.minimumHeight = minimumHeight;
        this.width = width;
        this.height = height;
    }

    public void setImageType(IMAGE_TYPE imageType) {
        this.imageType = imageType;
    }
}
