// Stand-in for the Prebid Mobile SDK, org.prebid.mobile.Host: the Prebid Server address.
package org.prebid.mobile;

public class Host {

    /** The one shared custom host; setHostUrl changes it for every user. */
    public static final Host CUSTOM = new Host("");

    private String url;

    private Host(String url) {
        this.url = url;
    }

    public static Host createCustomHost(String url) {
        return new Host(url);
    }

    public String getHostUrl() {
        return url;
    }

    public void setHostUrl(String url) {
        this.url = url;
    }
}
