package com.mivorio.dev873048.app1064954;

import android.content.Context;

/**
 * The app's name, as the share texts use it.
 */
public class AppInfo {
    /** The string resource of the app's label. */
    public static int getAppId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int appId) {
        return context.getString(appId);
    }
}
