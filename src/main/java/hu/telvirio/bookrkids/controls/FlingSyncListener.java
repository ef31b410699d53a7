/*
 * Ignores vertical speed. Positive X velocity goes one tab forward, and zero or negative goes one
 * back; returning true stops RecyclerView's own fling.
 */
package hu.telvirio.bookrkids.controls;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

/**
 * A fling selects the tab of the next page in its direction, which moves the pager there.
 */
class FlingSyncListener extends RecyclerView.OnFlingListener {
    private final RecyclerTabLayout tabs;

    FlingSyncListener(RecyclerTabLayout tabs) {
        this.tabs = tabs;
    }

    @Override
    public boolean onFling(int velocityX, int velocityY) {
        // At either end getTabAt gets -1 or the tab count and returns null, so nothing moves.
        TabLayout.Tab tab = tabs.getTabAt(tabs.getSelectedTabPosition() + (velocityX > 0 ? 1 : -1));
        if (tab != null) {
            tab.select();
        }
        return true;
    }
}
