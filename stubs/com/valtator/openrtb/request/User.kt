// Stand-in for the Nimbus ads SDK (com.valtator.openrtb.request): the OpenRTB user object.
package com.valtator.openrtb.request

class User(@JvmField var ext: Extension? = null) {

    class Extension(@JvmField var facebook_buyeruid: String? = null)
}
