// Stand-in for the Nimbus ads SDK (com.valtator): runs ad requests. The request is built and
// passed through the registered interceptors; the Nimbus auction server is not called. Its auction
// is held here on the main thread, with Facebook Audience Network as the only bidder: a request
// that carries Audience Network's bidder token (added by FANDemandProvider) is won by "facebook",
// any other ends in NO_BID. No price is known, so the bid is 0 cents.
package com.valtator;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.valtator.internal.Logger;
import com.valtator.openrtb.request.App;
import com.valtator.openrtb.request.Impression;
import com.valtator.openrtb.request.User;
import com.valtator.render.Renderer;
import com.valtator.request.NimbusRequest;
import com.valtator.request.NimbusResponse;
import com.valtator.request.RequestManager;

public class NimbusAdManager {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static volatile App app;

    /** The app details sent with every request. */
    public static void setApp(App app) {
        NimbusAdManager.app = app;
    }

    public void makeRequest(Context context, NimbusRequest request, final Listener listener) {
        request.request.app = app;
        for (NimbusRequest.Interceptor interceptor : RequestManager.interceptors) {
            interceptor.modifyRequest(request);
        }
        final Impression impression = request.request.imp[0];
        final User user = request.request.user;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (user == null || user.ext == null || user.ext.facebook_buyeruid == null) {
                    Logger.log(android.util.Log.DEBUG, "No bid for " + impression.tagid);
                    listener.onError(new NimbusError(NimbusError.ErrorType.NO_BID, "No bid", null));
                    return;
                }
                NimbusResponse response = new NimbusResponse();
                response.network = "facebook";
                response.type = "static";
                response.placement_id = impression.ext.facebook_app_id + "_" + impression.tagid;
                response.markup = user.ext.facebook_buyeruid;
                response.height = impression.format != null ? impression.format.h : 0;
                listener.onAdResponse(response);
            }
        });
    }

    public interface Listener extends Renderer.Listener, NimbusError.Listener {
        void onAdResponse(NimbusResponse response);
    }
}
