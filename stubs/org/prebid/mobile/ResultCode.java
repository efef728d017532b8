// Stand-in for the Prebid Mobile SDK, org.prebid.mobile.ResultCode: how a demand fetch ended.
package org.prebid.mobile;

public enum ResultCode {
    SUCCESS,
    NO_BIDS
}
