package com.mivorio.dev873048.app1064954;

import android.net.Uri;

/**
 * Sorts the links of the web pages and turns them into text for messages.
 */
public class UriUtils {
    /** The scheme of links that open a page of this app. */
    static final String APP_SCHEME = "mivorio";

    private static final int MAX_DISPLAY_LENGTH = 60;

    /** True for in-app links such as {@code mivorio://Custompage963279/sub.html}. */
    public static boolean isInternalLink(Uri uri) {
        return APP_SCHEME.equalsIgnoreCase(uri.getScheme());
    }

    /** The link as a reader sees it, with its escapes decoded. */
    public static String displayText(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** What follows the scheme, e.g. the number of a tel: link. */
    public static String schemeSpecificPart(Uri uri) {
        return uri.getSchemeSpecificPart();
    }

    /**
     * True for links that stay inside the WebView (the app's own content: file:, about:, data:),
     * false for links that are opened outside the app.
     */
    public static boolean isBlocked(Uri uri) {
        String scheme = uri.getScheme();
        return scheme == null || "file".equalsIgnoreCase(scheme) || "about".equalsIgnoreCase(scheme)
                || "data".equalsIgnoreCase(scheme);
    }

    /** The text cut to a length that fits a message. */
    public static String formatSafe(String text) {
        if (text == null) {
            return "";
        }
        return text.length() <= MAX_DISPLAY_LENGTH ? text : text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }
}
