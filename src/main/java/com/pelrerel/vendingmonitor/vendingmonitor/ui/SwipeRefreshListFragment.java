/*
 * Builds the standard list fragment's view, then wraps it in a pull-to-refresh container, which
 * onCreateView returns in its place. Subclasses register a refresh listener and turn the spinner
 * on or off through the two setters, which depend on onCreateView having built the layout.
 */
package com.pelrerel.vendingmonitor.vendingmonitor.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

// A ListFragment whose list sits in a SwipeRefreshLayout
public class SwipeRefreshListFragment extends ListFragment {

    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's whole view is wrapped, not just its ListView, and becomes the refresh
        // layout's only child, filling it.
        View listFragmentView = super.onCreateView(inflater, container, savedInstanceState);

        mSwipeRefreshLayout = new SwipeRefreshLayout(inflater.getContext());
        mSwipeRefreshLayout.addView(listFragmentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mSwipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // the list, not its container, decides whether a pull refreshes or scrolls up
        mSwipeRefreshLayout.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(SwipeRefreshLayout parent, @Nullable View child) {
                // canScrollVertically(-1) is true while the list is scrolled below its top; then a
                // pull scrolls the list back, and only at the top does it start a refresh.
                return getListView().canScrollVertically(-1);
            }
        });
        return mSwipeRefreshLayout;
    }

    /**
     * Forwards to the layout built in onCreateView, so it can only be called after that has run.
     */
    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        mSwipeRefreshLayout.setOnRefreshListener(listener);
    }

    /**
     * Shows or hides the refresh spinner; the listener does not set it back to false, so callers
     * do so after loading.
     */
    public void setRefreshing(boolean refreshing) {
        mSwipeRefreshLayout.setRefreshing(refreshing);
    }
}
