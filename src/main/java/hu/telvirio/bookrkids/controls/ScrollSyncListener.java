/*
 * Waits for SCROLL_STATE_IDLE so the tab changes once per settled scroll, not while dragging or
 * settling; RecyclerTabLayout.logVisiblePosition picks the position.
 */
package hu.telvirio.bookrkids.controls;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

/**
 * When scrolling stops, selects the tab of the visible page.
 */
class ScrollSyncListener extends RecyclerView.OnScrollListener {
    private final RecyclerTabLayout tabs;

    ScrollSyncListener(RecyclerTabLayout tabs, RecyclerView pager) {
        this.tabs = tabs;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            // A position without a tab yields null and leaves the selection unchanged.
            TabLayout.Tab tab = tabs.getTabAt(tabs.logVisiblePosition(recyclerView));
            if (tab != null) {
                tab.select();
            }
        }
    }
}
