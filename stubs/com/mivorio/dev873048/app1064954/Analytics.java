/*
 * Stand-in for the analytics service (not rebuilt here): it writes each screen view to the log
 * and keeps the last one.
 */
package com.mivorio.dev873048.app1064954;

import android.util.Log;

public class Analytics {
    static String lastScreen;

    public static void logScreen(String title, String type) {
        lastScreen = type + ": " + title;
        Log.i("Analytics", lastScreen);
    }
}
