/*
 * Stand-in for the ad SDK (not rebuilt here): instead of a banner it puts a plain "Ad"
 * placeholder into the page's ad layout. It loads no ads and contacts no server.
 */
package com.mivorio.dev873048.app1064954;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class AdHelper {
    private static WeakReference<LinearLayout> lastLayout;
    private static AdSettings.AdPlacement lastPlacement;

    /** Shows the placeholder for the placement in the layout, replacing what it held. */
    public static void loadAd(Activity activity, LinearLayout layout, AdSettings.AdPlacement placement) {
        if (layout == null) {
            return;
        }
        layout.removeAllViews();
        TextView ad = new TextView(activity);
        ad.setText("Ad");
        ad.setGravity(Gravity.CENTER);
        ad.setMinHeight((int) (50 * activity.getResources().getDisplayMetrics().density));
        ad.setBackgroundColor(Color.LTGRAY);
        ad.setTextColor(Color.DKGRAY);
        ad.setTag(placement);
        layout.addView(ad, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        lastLayout = new WeakReference<LinearLayout>(layout);
        lastPlacement = placement;
    }

    /** The content banner. */
    public static void loadBanner(Activity activity, LinearLayout layout) {
        loadAd(activity, layout, AdSettings.AdPlacement.CONTENT);
    }

    /** Loads the last banner again, when its page is still there. */
    public static void refresh() {
        LinearLayout layout = lastLayout == null ? null : lastLayout.get();
        if (layout != null && layout.getContext() instanceof Activity) {
            loadAd((Activity) layout.getContext(), layout, lastPlacement);
        }
    }
}
