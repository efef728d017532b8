// Part of the ad stand-ins (stubs/), not of the app: what the stand-in ad networks fill an ad
// request with. A banner is a solid view marked "Ad"; an interstitial shows the same, full screen,
// until the user taps it or goes back.
package com.belnovia.adstandin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public final class AdPlaceholder {

    /** Deep purple under white text, apart from the app's own navy bars. */
    private static final int BACKGROUND = 0xFF5E35B1;

    private AdPlaceholder() {
    }

    /** A solid view marked "Ad", widthDp by heightDp; a size of 0 or less fills the parent. */
    public static View banner(Context context, int widthDp, int heightDp) {
        TextView ad = new TextView(context);
        ad.setText("Ad");
        ad.setGravity(Gravity.CENTER);
        ad.setTextColor(Color.WHITE);
        ad.setBackgroundColor(BACKGROUND);
        float density = context.getResources().getDisplayMetrics().density;
        ad.setLayoutParams(new ViewGroup.LayoutParams(
                widthDp > 0 ? Math.round(widthDp * density) : ViewGroup.LayoutParams.MATCH_PARENT,
                heightDp > 0 ? Math.round(heightDp * density) : ViewGroup.LayoutParams.MATCH_PARENT));
        return ad;
    }

    /** Shows the ad full screen over the activity; onShown runs once it shows, onClosed once it is closed. */
    public static void fullscreen(Activity activity, Runnable onShown, final Runnable onClosed) {
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        View ad = banner(activity, 0, 0);
        ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(ad);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                onClosed.run();
            }
        });
        dialog.show();
        onShown.run();
    }
}
