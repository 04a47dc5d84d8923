/*
 * A GridLayoutManager that, on tablets, raises the span count so each column's width comes close
 * to the screen width divided by the base count. setSpanCount records the base count; on attach,
 * and after the next global layout when the view has no width yet, a count is derived from it and
 * applied through super.setSpanCount so the base stays unchanged. The RecyclerView is held weakly
 * and dropped on detach.
 */
package com.mivorio.dev873048.app1064954;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int currentSpanCount;
    /**
     * A weak reference, so the manager does not keep a detached view from being garbage collected.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.recyclerViewRef = new WeakReference(null);
    }

    /**
     * With no attached view, no width yet, or a non-tablet, the base count is returned unchanged.
     * E.g. view width 1200, screen width 800, base 2: desired width 400; 2 columns give 600 (off
     * by 200), 3 give 400 (off by 0), 4 give 300 (off by 100, worse than the last), so the loop
     * stops and returns 3.
     */
    protected final int calculateSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null)
            return spanCount;

        else if (recyclerView.getWidth() == 0) {
            // not laid out yet; recalculate once the layout pass is done
            ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
            GlobalLayoutListener listener = new GlobalLayoutListener(recyclerView);
            viewTreeObserver.addOnGlobalLayoutListener(listener);
            return spanCount;

        } else {
            final Context context = recyclerView.getContext();
            if (ThemeUtils.isTablet(context)) {
                int recyclerViewWidth = recyclerView.getWidth();
                int desiredColumnWidth = ThemeUtils.getScreenWidth(context) / spanCount;
                int i = spanCount;
                int minColumnWidthDeviation = Integer.MAX_VALUE;
                int lastColumnWidthDeviation = Integer.MAX_VALUE;

                // try up to 9 column counts, keeping the one whose width is closest to the desired width
                for (int offset = 0; offset < 9; ++offset) {
                    int columnCount = spanCount + offset;
                    int columnWidth = recyclerViewWidth / columnCount;
                    int curColumnWidthDeviation = Math.abs(columnWidth - desiredColumnWidth);
                    if (curColumnWidthDeviation < minColumnWidthDeviation) {
                        i = columnCount;
                        minColumnWidthDeviation = curColumnWidthDeviation;
                    } else if (curColumnWidthDeviation > lastColumnWidthDeviation) {
                        // Column width only shrinks as the count grows, so once the deviation
                        // starts rising no later count can be closer.
                        break;
                    }

                    lastColumnWidthDeviation = curColumnWidthDeviation;
                }

                return i;

            } else {
                return spanCount;
            }
        }
    }

    @Override
    public void onAttachedToWindow(final RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerViewRef = new WeakReference(view);

        int spanCount = calculateSpanCount(this.currentSpanCount);
        // The super call skips the override, so currentSpanCount keeps the base count instead of
        // the derived one.
        super.setSpanCount(spanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Recalculation starts from the count last passed in here, not the enlarged one applied
        // internally, so the desired width is based on the base count.
        this.currentSpanCount = spanCount;
    }

    /**
     * Fires once: it unregisters itself on the first global layout, when the view has a width, and
     * applies the recalculated count. The pre-JELLY_BEAN branch uses the older removal method
     * name, since removeOnGlobalLayoutListener needs API 16.
     */
    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            RecyclerView view = this.recyclerView;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);

            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(ColumnGridLayoutManager.this.currentSpanCount));
        }
    }
}
