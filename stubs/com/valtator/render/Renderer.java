// Stand-in for the Nimbus ads SDK (com.valtator.render): renders a won ad. Renderers register
// themselves by network name.
package com.valtator.render;

import android.content.Context;
import android.view.ViewGroup;

import com.valtator.NimbusAd;
import com.valtator.NimbusError;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public interface Renderer {

    /** Renderers of ads placed in the host's layout. */
    Map<String, Renderer> INLINE = new ConcurrentHashMap<>();
    /** Renderers of fullscreen ads. */
    Map<String, Blocking> BLOCKING = new ConcurrentHashMap<>();

    <T extends Listener & NimbusError.Listener> void render(NimbusAd ad, ViewGroup container, T listener);

    interface Listener {
        void onAdRendered(AdController controller);
    }

    interface Blocking {
        AdController render(NimbusAd ad, Context context);
    }
}
