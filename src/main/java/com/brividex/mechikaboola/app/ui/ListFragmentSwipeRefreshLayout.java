/*
 * Overrides the refresh layout's pull check so that a pull refreshes only when the target list is
 * at its top. Until setTargetListView is given a list, the base check on the direct child decides.
 */
package com.brividex.mechikaboola.app.ui;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * SwipeRefreshLayout whose list is not its direct child: it asks that list whether it can still
 * scroll up before a pull starts a refresh.
 */
public class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout {
    private ListView mListView;

    public ListFragmentSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTargetListView(ListView listView) {
        mListView = listView;
    }

    @Override
    public boolean canChildScrollUp() {
        // A null or non-visible list falls back to the base check.
        if (mListView != null && mListView.getVisibility() == VISIBLE) {
            // -1 asks about scrolling toward the top. True means content lies above, so the pull
            // scrolls the list instead of starting a refresh.
            return ViewCompat.canScrollVertically(mListView, -1);
        }
        return super.canChildScrollUp();
    }
}
