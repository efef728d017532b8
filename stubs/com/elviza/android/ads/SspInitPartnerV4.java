// Stand-in for the Elviza ads SDK (com.elviza.android.ads): the keys a mediator is initialised with.
package com.elviza.android.ads;

public class SspInitPartnerV4 {
    public String appId;
    public String appKey;
    public String apiKey;
}
