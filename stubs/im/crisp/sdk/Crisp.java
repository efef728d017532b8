// Stand-in for the Crisp chat SDK (im.crisp:crisp-sdk, pre-1.0 API). The chat itself is a Crisp
// web service that this build does not reach; the stand-in only keeps the website id it is given.
package im.crisp.sdk;

import android.content.Context;

public final class Crisp {

    private static Crisp sInstance;

    private String mWebsiteId;

    private Crisp() {
    }

    public static synchronized void initialize(Context context) {
        if (sInstance == null) {
            sInstance = new Crisp();
        }
    }

    public static Crisp getInstance() {
        return sInstance;
    }

    public void setWebsiteId(String websiteId) {
        mWebsiteId = websiteId;
    }
}
