package com.mivorio.dev873048.app1064954;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Activity000Test {

    static Activity000 startRoot() {
        ActivityController<Activity000> controller = Robolectric.buildActivity(Activity000.class).setup();
        return controller.get();
    }

    /** Taps the root page's entry with the given title. */
    static Intent openEntry(Activity000 root, int titleRes) {
        RecyclerView list = (RecyclerView) root.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        String title = root.getString(titleRes);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = (TextView) list.getChildAt(i);
            if (title.contentEquals(row.getText())) {
                row.performClick();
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
}
