// Stand-in for the Elviza ads SDK (com.elviza.android.ads): main-thread helpers and the visible
// share of a view.
package com.elviza.android.ads;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public final class LVDOAdUtil {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private LVDOAdUtil() {
    }

    /**
     * Runs at once on the main thread, otherwise posts to it.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MAIN.post(runnable);
        }
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        MAIN.postDelayed(runnable, delayMillis);
    }

    /**
     * Percentage (0-100) of the view's area that is on screen and inside the parent.
     */
    public static int getViewDisplayPercentage(View view, View parent) {
        int total = view.getWidth() * view.getHeight();
        Rect visible = new Rect();
        if (total <= 0 || !view.getGlobalVisibleRect(visible)) {
            return 0;
        }
        Rect parentRect = new Rect();
        if (!parent.getGlobalVisibleRect(parentRect) || !visible.intersect(parentRect)) {
            return 0;
        }
        return (int) (100L * visible.width() * visible.height() / total);
    }
}
