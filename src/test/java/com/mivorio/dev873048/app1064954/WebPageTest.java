/*
 * Drives page activities under Robolectric through their WebView's client by calling
 * shouldOverrideUrlLoading, onPageStarted and onPageFinished directly. It checks the intents the
 * page starts, the toasts it shows, the URL its view last loaded and the refresh item's action
 * view. Each test reaches its page from the root through Activity000Test's helpers, then reads the
 * WebView by its id.
 */
package com.mivorio.dev873048.app1064954;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    static MivorioActivity openFromRoot(int titleRes) throws Exception {
        return Activity000Test.startPage(Activity000Test.openEntry(Activity000Test.startRoot(), titleRes));
    }

    static WebView webView(MivorioActivity page) {
        return (WebView) page.findViewById(R.id.webView1);
    }

    /** Asserts the link is handled by the intent with the given action and data. */
    static void assertHandsOver(MivorioActivity page, String link, String action, String data) {
        WebView view = webView(page);
        // True means the client took the link, so the WebView will not load it itself; the
        // assertion message names the link that failed.
        assertTrue(link, Shadows.shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link));
        // Pops the intent the page started, so each call checks only the intent its own link
        // produced.
        Intent intent = Shadows.shadowOf(page).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getData().toString());
    }

    @Test
    public void routesLinksToOtherAppsWithToastWhenNoneTakesThem() throws Exception {
        MivorioActivity page = openFromRoot(R.string.Custompage961053_activity_title);
        WebView view = webView(page);
        WebViewClient client = Shadows.shadowOf(view).getWebViewClient();
        // The expected data has the '+' of the number encoded as %2B.
        assertHandsOver(page, "tel:+15550100", Intent.ACTION_DIAL, "tel:%2B15550100");
        assertHandsOver(page, "mailto:info@example.com", Intent.ACTION_VIEW, "mailto:info@example.com");
        assertHandsOver(page, "http://127.0.0.1:8765/index.html", Intent.ACTION_VIEW, "http://127.0.0.1:8765/index.html");
        // Asset pages give false, so the WebView loads them itself instead of handing them to
        // another app.
        assertFalse(client.shouldOverrideUrlLoading(view, "file:///android_asset/Custompage961053/index.html"));

        // From here on, Robolectric's startActivity throws ActivityNotFoundException when no
        // activity resolves the intent. With none registered, each handover fails and the page
        // must show its toast instead.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(view, "tel:+15550100");
        assertEquals(page.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
        client.shouldOverrideUrlLoading(view, "mailto:info@example.com");
        assertEquals(page.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inAppLinkOpensPageAtItsAssetPage() throws Exception {
        MivorioActivity page = openFromRoot(R.string.Custompage961053_activity_title);
        WebView view = webView(page);
        WebViewClient client = Shadows.shadowOf(view).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(view, "mivorio://Custompage963279/sub.html"));
        MivorioActivity other = Activity000Test.startPage(Shadows.shadowOf(page).getNextStartedActivity());
        assertEquals("file:///android_asset/Custompage963279/sub.html", Shadows.shadowOf(webView(other)).getLastLoadedUrl());

        // An unknown page is still consumed, so the WebView does not try the custom scheme itself.
        // Nothing starts, and a toast quotes the link.
        assertTrue(client.shouldOverrideUrlLoading(view, "mivorio://NoSuchPage"));
        assertNull(Shadows.shadowOf(page).getNextStartedActivity());
        assertEquals(page.getString(R.string.failed_to_open_url, "mivorio://NoSuchPage"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshShowsProgressWhileLoadingAndReloadsPage() throws Exception {
        Custompage963279 page = (Custompage963279) openFromRoot(R.string.Custompage963279_activity_title);
        WebView view = webView(page);
        WebViewClient client = Shadows.shadowOf(view).getWebViewClient();
        String sub = "file:///android_asset/Custompage963279/sub.html";
        // Calls the client directly with no favicon. The page shows progress as an action view on
        // its refresh item until the client reports the page finished.
        client.onPageStarted(view, sub, null);
        assertNotNull(page.refreshItem.getActionView());
        client.onPageFinished(view, sub);
        assertNull(page.refreshItem.getActionView());

        assertTrue(Shadows.shadowOf(page).clickMenuItem(R.id.refresh));
        // Refresh loads the sub page again, the one the client last reported.
        assertEquals(sub, Shadows.shadowOf(view).getLastLoadedUrl());
    }
}
