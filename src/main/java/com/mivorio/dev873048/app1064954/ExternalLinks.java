package com.mivorio.dev873048.app1064954;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens links: store pages and web pages outside the app, in-app links to the app's pages.
 */
public class ExternalLinks {
    /** The store this build is for: "google", "amazon" or another store's name. */
    static final String STORE = "google";

    /** The extra that names the asset page a web page opens at, e.g. "/sub.html". */
    static final String NAVIGATION_PAGE = "com.mivorio.dev873048.app1064954.NAVIGATION_PAGE";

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

    /**
     * Opens the page an in-app link names: {@code mivorio://<Page>[/<path>]} opens the activity
     * {@code <Page>}, at the asset page {@code <path>} when there is one.
     *
     * @return false when the link names no page of this app
     */
    public static boolean tryOpen(Activity activity, Uri uri) {
        Class<?> page;
        try {
            page = Class.forName(ExternalLinks.class.getPackage().getName() + "." + uri.getHost());
        } catch (ClassNotFoundException e) {
            return false;
        }
        if (!Activity.class.isAssignableFrom(page)) {
            return false;
        }
        Intent intent = new Intent(activity, page);
        String path = uri.getPath();
        if (path != null && path.length() > 1) {
            intent.putExtra(NAVIGATION_PAGE, path);
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** The intent that writes a text message to an sms: or smsto: link's number. */
    public static Intent buildIntent(Uri uri, String scheme) {
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    private static Intent viewIntent(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
