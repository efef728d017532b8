// Stand-in for the Prebid Mobile SDK, org.prebid.mobile.api.data.FetchDemandResult: how a demand fetch ended.
package org.prebid.mobile.api.data;

public enum FetchDemandResult {
    SUCCESS,
    NO_BIDS
}
