// Stand-in for the Nimbus ads SDK (com.valtator.request): the interceptors every request passes
// through.
package com.valtator.request;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class RequestManager {

    public static final Set<NimbusRequest.Interceptor> interceptors = new CopyOnWriteArraySet<>();

    private RequestManager() {
    }
}
