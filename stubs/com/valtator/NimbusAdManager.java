// Stand-in for the Nimbus ads SDK (com.valtator): runs ad requests. The request is built and
// passed through the registered interceptors, but the Nimbus auction server is not called: every
// request ends in NO_BID on the main thread.
package com.valtator;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.valtator.internal.Logger;
import com.valtator.openrtb.request.App;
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
        Logger.log(android.util.Log.DEBUG, "No bid: the auction server is not contacted");
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(new NimbusError(NimbusError.ErrorType.NO_BID, "No bid", null));
            }
        });
    }

    public interface Listener extends Renderer.Listener, NimbusError.Listener {
        void onAdResponse(NimbusResponse response);
    }
}
