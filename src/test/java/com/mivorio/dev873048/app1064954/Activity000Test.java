/*
 * Robolectric tests of the root activity's list, which tap entries and check the Intent each one
 * starts. openEntry lays out the RecyclerView so its rows exist as children, finds the row whose
 * text matches a string resource, clicks it and takes the next started activity. startPage then
 * builds the activity that intent names. The tests cover the store entry, its web address when
 * only a browser can open links, and the web page entries loading their content and going Up.
 */
package com.mivorio.dev873048.app1064954;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Activity000Test {

    static Activity000 startRoot() {
        // setup() runs the activity through creation to resume, so its list is filled before it is
        // returned.
        ActivityController<Activity000> controller = Robolectric.buildActivity(Activity000.class).setup();
        return controller.get();
    }

    /** Taps the root page's entry with the given title. */
    static Intent openEntry(Activity000 root, int titleRes) {
        RecyclerView list = (RecyclerView) root.findViewById(R.id.recycler);
        // Without a measure and layout pass the RecyclerView has no children to search; the
        // 4000-pixel height lets rows below a normal screen be laid out too.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        String title = root.getString(titleRes);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row's root view is taken to be a TextView; a row of another type makes the cast
            // fail.
            TextView row = (TextView) list.getChildAt(i);
            if (title.contentEquals(row.getText())) {
                row.performClick();
                // Takes the tap's intent off the queue of started activities; it is null when the
                // tap started none.
                return Shadows.shadowOf(root).getNextStartedActivity();
            }
        }
        throw new AssertionError("no entry " + title);
    }

    @Test
    public void storeEntryOpensMarketLink() {
        Activity000 root = startRoot();
        Intent intent = openEntry(root, R.string.Market335470_activity_title);
        assertNotNull(intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.mivorio.dev873048.app1064954", intent.getDataString());
    }

    @Test
    public void storeEntryFallsBackToWebWithoutStoreApp() {
        // With checkActivities on, starting an intent that no registered activity resolves fails,
        // so the market: link has no app and the entry is expected to start the web address
        // instead.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String web = "http://play.google.com/store/apps/details?id=com.mivorio.dev873048.app1064954";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Registers a browser for exactly this web intent, so only the fallback resolves.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        Activity000 root = startRoot();
        Intent intent = openEntry(root, R.string.Market335470_activity_title);
        assertEquals(web, intent.getDataString());
    }

    /** Starts the page the intent names, as the system would. */
    static MivorioActivity startPage(Intent intent) throws ClassNotFoundException {
        // The class comes from the intent's component, so the test starts whichever activity the
        // entry chose; it must extend MivorioActivity or asSubclass throws.
        Class<? extends MivorioActivity> page = Class.forName(intent.getComponent().getClassName()).asSubclass(MivorioActivity.class);
        return Robolectric.buildActivity(page, intent).setup().get();
    }

    /** Each web page entry opens its page, which loads its content and goes Up to the root. */
    @Test
    public void webPageEntriesOpenPagesThatGoUpToRoot() throws Exception {
        // Each pair is an entry's title and the string its page's WebView is expected to load.
        int[][] pages = {
            { R.string.Custompage961053_activity_title, R.string.Custompage961053_webview_content },
            { R.string.Custompage963279_activity_title, R.string.Custompage963279_webview_content },
        };
        for (int[] page : pages) {
            Activity000 root = startRoot();
            MivorioActivity web = startPage(openEntry(root, page[0]));
            ShadowWebView webView = Shadows.shadowOf((android.webkit.WebView) web.findViewById(R.id.webView1));
            assertEquals(root.getString(page[1]), webView.getLastLoadedUrl());
            // android.R.id.home acts as the toolbar's Up button; the assertion needs the page to
            // report the item as handled.
            assertTrue(Shadows.shadowOf(web).clickMenuItem(android.R.id.home));
            assertEquals(Activity000.class.getName(), Shadows.shadowOf(web).getNextStartedActivity().getComponent().getClassName());
            // Going Up both starts the root and finishes this page, instead of only stacking a new
            // root on top of it.
            assertTrue(web.isFinishing());
        }
    }
}
