/*
 * Opens the store page named by the Market335470_sublink string resource, building the link from
 * that sublink in the form of whichever store ExternalLinks reports: Amazon, an alternate store,
 * or Google Play by default.
 */
package com.mivorio.dev873048.app1064954;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market335470 {
    public void runIntent(Context context) {
        Resources r = context.getApplicationContext().getResources();
        String sublink = r.getString(R.string.Market335470_sublink);

        if (ExternalLinks.isAmazonStore()) {
            final String appId = ExternalLinks.extractAppId(sublink);
            // An empty extracted id shows a toast instead of opening anything.
            if (appId.length() > 0) {
                ExternalLinks.openLink(context, "amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (ExternalLinks.isAlternateStore()) {
            final String appId = ExternalLinks.resolveAlternateId(context, sublink);
            // A null or empty resolved id opens nothing and shows no message.
            if (appId != null && !appId.equals("")) {
                ExternalLinks.openLink(context, appId, appId);
            }
        } else {
            // Default case for Google Play
            String appId = "market://" + sublink;
            String appUrl;
            if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
                appUrl = "http://play.google.com/store/apps/" + sublink; 
            } else if (sublink.startsWith("dev?")) {
                appUrl = "https://play.google.com/store/apps/" + sublink; 
            } else {
                appUrl = "http://play.google.com/store/" + sublink;
            }

            ExternalLinks.openLink(context, appId, appUrl);
        }
    }
}
