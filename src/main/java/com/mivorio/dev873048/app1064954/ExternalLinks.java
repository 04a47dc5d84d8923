package com.mivorio.dev873048.app1064954;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens links outside the app: store pages and web pages.
 */
public class ExternalLinks {
    /** The store this build is for: "google", "amazon" or another store's name. */
    static final String STORE = "google";

    public static boolean isAmazonStore() {
        return "amazon".equals(STORE);
    }

    public static boolean isAlternateStore() {
        return !isAmazonStore() && !"google".equals(STORE);
    }

    /** The app id of a Play-style sublink such as {@code details?id=<app id>}, or "". */
    public static String extractAppId(String sublink) {
        Uri uri = Uri.parse("market://" + sublink);
        String id = uri.getQueryParameter("id");
        return id == null ? "" : id;
    }

    /** The link to the app in the alternate store, or null when the sublink names no app. */
    public static String resolveAlternateId(Context context, String sublink) {
        String id = extractAppId(sublink);
        return id.length() == 0 ? null : STORE + "://details?id=" + id;
    }

    /** Opens the store app's link, or the web page when no store app takes it. */
    public static void openLink(Context context, String appUri, String webUrl) {
        try {
            context.startActivity(viewIntent(appUri));
        } catch (ActivityNotFoundException e) {
            try {
                openInBrowser(context, webUrl);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /** Opens the URL in a browser; throws ActivityNotFoundException when there is none. */
    public static void openInBrowser(Context context, String url) {
        context.startActivity(viewIntent(url));
    }

    private static Intent viewIntent(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
