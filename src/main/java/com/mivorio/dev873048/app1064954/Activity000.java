/*
 * Shows every page of the app as a one-column list of titles and opens the page whose row is
 * tapped. Each entry in PAGES pairs a title string resource with a class, and the row's position
 * is the index into PAGES. When a row is bound, the adapter reads the title and sets a click
 * listener. A click calls openPage, which starts that class as an activity or runs the store link.
 */
package com.mivorio.dev873048.app1064954;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The root page ("activity 000"): lists every page of the app by its title and opens the one
 * tapped. It is the Up parent of all pages.
 */
public class Activity000 extends MivorioActivity {

    /** Each page by its title; a class that is no activity is the store link. */
    static final Object[][] PAGES = {
        { R.string.Custompage961053_activity_title, Custompage961053.class },
        { R.string.Custompage963279_activity_title, Custompage963279.class },
        { R.string.Audio619006_activity_title, Audio619006.class },
        { R.string.Audio619009_activity_title, Audio619009.class },
        { R.string.Audio619657_activity_title, Audio619657.class },
        { R.string.Audio619659_activity_title, Audio619659.class },
        { R.string.Audio619664_activity_title, Audio619664.class },
        { R.string.Audioplayer_1599571146_e2c311c663_activity_title, Audioplayer_1599571146_e2c311c663.class },
        { R.string.Audioplayer_1599571215_62d0a9faf0_activity_title, Audioplayer_1599571215_62d0a9faf0.class },
        { R.string.Audioplayer_1599571336_6288967208_activity_title, Audioplayer_1599571336_6288967208.class },
        { R.string.Audioplayer_1599571368_54759a08b0_activity_title, Audioplayer_1599571368_54759a08b0.class },
        { R.string.Audioplayer_1599571397_6be1cd8ab1_activity_title, Audioplayer_1599571397_6be1cd8ab1.class },
        { R.string.Audioplayer_1599571426_848964d280_activity_title, Audioplayer_1599571426_848964d280.class },
        { R.string.Audioplayer_1599571563_37dff7f597_activity_title, Audioplayer_1599571563_37dff7f597.class },
        { R.string.Audioplayer_1599571599_595538f06a_activity_title, Audioplayer_1599571599_595538f06a.class },
        { R.string.Audio619665_activity_title, Audio619665.class },
        { R.string.Audioplayer_1599570907_538977084b_activity_title, Audioplayer_1599570907_538977084b.class },
        { R.string.Audioplayer_1599570948_c430fb4d32_activity_title, Audioplayer_1599570948_c430fb4d32.class },
        { R.string.Audioplayer_1599571036_332f748413_activity_title, Audioplayer_1599571036_332f748413.class },
        { R.string.Market335470_activity_title, Market335470.class },
    };

    /**
     * The adapter reads PAGES directly, so adding, removing or reordering an entry there changes
     * the list without touching this method.
     */
    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout set by setContentView() must already be in place and must hold a RecyclerView
        // with this id; otherwise the lookup gives null and the next line throws.
        RecyclerView list = (RecyclerView) findViewById(R.id.recycler);
        // A span count of 1 lays the grid out as a single column, one title per row.
        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        list.setAdapter(new PageAdapter());
    }

    /**
     * Column 1 of the entry is the target class. Any class that is not an Activity falls to the
     * else branch, which always runs the Market335470 intent, whatever class the entry names.
     */
    void openPage(int position) {
        Class<?> page = (Class<?>) PAGES[position][1];
        if (Activity.class.isAssignableFrom(page)) {
            startActivity(new Intent(this, page));
        } else {
            new Market335470().runIntent(this);
        }
    }

    final class PageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The row is inflated against the parent so it gets the parent's layout params, but
            // attachToRoot is false because the RecyclerView attaches rows itself.
            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_000_row, parent, false);
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is enough here.
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText((Integer) PAGES[position][0]);
            // A recycled row gets a new listener on each bind, which replaces the one from its
            // earlier position.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, not captured at bind time, so the click
                    // follows the row if it has moved since it was bound.
                    openPage(holder.getAdapterPosition());
                }
            });
        }

        @Override
        public int getItemCount() {
            // One row per PAGES entry, so 20 rows.
            return PAGES.length;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_000);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Returns false because this is the root page.
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics sees the app's name as this page's title.
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Home";
    }
}
