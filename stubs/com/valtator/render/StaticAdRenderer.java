// Stand-in for the Nimbus ads SDK (com.valtator.render): renderer of HTML ad markup. The markup
// renderer is not rebuilt, so rendering reports a renderer error to the listener.
package com.valtator.render;

import android.view.ViewGroup;

import com.valtator.NimbusAd;
import com.valtator.NimbusError;

public class StaticAdRenderer implements Renderer {

    @Override
    public <T extends Listener & NimbusError.Listener> void render(NimbusAd ad, ViewGroup container, T listener) {
        listener.onError(new NimbusError(NimbusError.ErrorType.RENDERER_ERROR,
                "Static ad markup cannot be rendered", null));
    }
}
