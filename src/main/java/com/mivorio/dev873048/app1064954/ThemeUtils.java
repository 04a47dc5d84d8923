package com.mivorio.dev873048.app1064954;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.TypedValue;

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

    /** The resource an attribute of the context's theme names, or 0. */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The colour an attribute of the context's theme names. */
    public static int getAttributeColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /** The primary text colour of a style, such as the toolbar's. */
    public static int resolveStyle(Context context, int styleRes) {
        TypedArray a = context.obtainStyledAttributes(styleRes, new int[] { android.R.attr.textColorPrimary });
        int color = a.getColor(0, 0xFFFFFFFF);
        a.recycle();
        return color;
    }

    /** The icon colour for a style's text colour: the same colour, opaque. */
    public static int getIconColor(int styleColor) {
        return styleColor | 0xFF000000;
    }

    /** The colour of icons that show an "off" state: the primary colour at 54 % opacity. */
    public static int getSecondaryIconColor(int styleColor, int primary) {
        return (primary & 0x00FFFFFF) | 0x8A000000;
    }
}
