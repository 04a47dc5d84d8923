package com.mivorio.dev873048.app1064954;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every page: sets the page's layout through the {@link #setContentView()} hook, sets up
 * the action bar with its title and Up to the parent page, and reports the page to analytics.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether a page can go Up to its parent page.
     */
    public static class ActivityHelper {
        /**
         * @param style the navigation style; only the "material" style shows Up in the toolbar
         * @return true when the page names a parent class that exists and is not the page itself
         */
        public boolean isParentReachable(Activity activity, String style) {
            return "material".equals(style) && getParentClass(activity) != null;
        }
    }

    static Class<?> getParentClass(Activity activity) {
        if (!(activity instanceof MivorioActivity)) {
            return null;
        }
        for (String name : ((MivorioActivity) activity).getParentClassNamesArray()) {
            try {
                Class<?> parent = Class.forName(name);
                if (parent != activity.getClass() && Activity.class.isAssignableFrom(parent)) {
                    return parent;
                }
            } catch (ClassNotFoundException e) {
                // try the next name
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        if (getHandleCustomWindowColor()) {
            getWindow().getDecorView().setBackgroundColor(AppColors.getWindowColor(this));
        }
        Analytics.logScreen(getActivityTitleForAnalytics(), getActivityTypeForAnalytics());
    }

    /**
     * Once the page's views exist, hands it the toolbar colours of the theme and lets it load its
     * ads.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            TypedArray colors = obtainStyledAttributes(new int[] { R.attr.colorPrimary, android.R.attr.textColorPrimaryInverse });
            int background = colors.getColor(0, -1);
            int text = colors.getColor(1, -1);
            colors.recycle();
            onToolbarSwatchReady(background, text);
        }
        onDelayedAdLoad();
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Called by pages after they filled the menu with their inflater.
     *
     * @param addItems whether the base adds its own items; it has none
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent up = new Intent(this, getParentClass(this));
            up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(up);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when ads may be loaded, after the page's views exist.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * @param titleColor the toolbar's background colour, or -1 for none
     * @param iconColor the colour of text and icons on it, or -1 for none
     */
    protected void onToolbarSwatchReady(int titleColor, int iconColor) {
    }

    /** Sets the page's layout. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();
}
