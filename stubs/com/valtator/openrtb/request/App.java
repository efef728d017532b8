// Stand-in for the Nimbus ads SDK (com.valtator.openrtb.request): the OpenRTB app object.
package com.valtator.openrtb.request;

public class App {
    public String name;
    public String bundle;
    public String domain;
    public String storeurl;
}
