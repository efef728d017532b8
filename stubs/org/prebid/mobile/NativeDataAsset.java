// Stand-in for the Prebid Mobile SDK, org.prebid.mobile.NativeDataAsset: a requested data field.
package org.prebid.mobile;

public class NativeDataAsset extends NativeAsset {

    public enum DATA_TYPE {
        SPONSORED,
        DESC,
        CTATEXT
    }

    private DATA_TYPE dataType;

    public NativeDataAsset() {
    }

    public void setDataType(DATA_TYPE dataType) {
        this.dataType = dataType;
    }
}
