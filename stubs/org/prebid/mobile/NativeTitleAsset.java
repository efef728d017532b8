// Stand-in for the Prebid Mobile SDK, org.prebid.mobile.NativeTitleAsset: a requested title.
package org.prebid.mobile;

public class NativeTitleAsset extends NativeAsset {

    private int length;

    public NativeTitleAsset() {
    }

    public void setLength(int length) {
        this.length = length;
    }
}
