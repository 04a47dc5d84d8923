package com.mivorio.dev873048.app1064954;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Colours the app takes from its theme.
 */
public class AppColors {
    /** The window background colour of the context's theme. */
    public static int getWindowColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.colorBackground });
        int color = a.getColor(0, 0xFFFFFFFF);
        a.recycle();
        return color;
    }
}
