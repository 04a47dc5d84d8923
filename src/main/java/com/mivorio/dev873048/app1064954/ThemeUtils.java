package com.mivorio.dev873048.app1064954;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen and theme values the pages lay themselves out by.
 */
public class ThemeUtils {
    /** True on screens at least 600dp wide in their smallest dimension. */
    public static boolean isTablet(Context context) {
        Configuration config = context.getResources().getConfiguration();
        return config.smallestScreenWidthDp >= 600;
    }

    /** The screen width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
