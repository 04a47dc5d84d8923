package com.mivorio.dev873048.app1064954;

import android.net.Uri;

/**
 * Makes the Uri a web page hands to another app. The int argument is the page's code for the
 * link's kind; the link is kept as it is.
 */
public class UriConverter {
    /** The link in the text; a bare number (a tel: link's scheme-specific part) becomes a tel: Uri. */
    public static Uri buildUri(String link, int code) {
        Uri uri = Uri.parse(link);
        if (uri.getScheme() == null) {
            return Uri.fromParts("tel", link, null);
        }
        return uri;
    }

    public static Uri buildUri(Uri uri, int code) {
        return uri.normalizeScheme();
    }

    /** The link opened outside the app, its scheme in lower case. */
    public static Uri toAppUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
