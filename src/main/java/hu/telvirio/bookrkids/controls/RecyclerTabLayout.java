/*
 * A tab layout that mirrors a RecyclerView's items as numbered tabs. bindRecyclerView rebuilds the
 * tabs and installs scroll and fling listeners that keep the two in step. logVisiblePosition reads
 * the current position from the list's LinearLayoutManager for those listeners to use.
 */
package hu.telvirio.bookrkids.controls;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.R;
import com.google.android.material.tabs.TabLayout;

import hu.renvilio.bookrcore2.common.logging.Logger;

public class RecyclerTabLayout extends TabLayout {

    public RecyclerTabLayout(Context context) {
        super(context);
    }

    public RecyclerTabLayout(Context context, AttributeSet attrs) {
        // tabStyle as the default attribute keeps Material tab styling for XML inflation.
        super(context, attrs, R.attr.tabStyle);
    }

    public RecyclerTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void bindRecyclerView(@Nullable final RecyclerView mPager, int selectedIndex) {
        // Clearing first lets the method be called again without duplicating tabs.
        removeAllTabs();
        // Both the pager and its adapter must be non-null here, since both are dereferenced.
        RecyclerView.Adapter<?> adapter = mPager.getAdapter();
        for (int j = 0; j < adapter.getItemCount(); j++) {
            // Labels are one-based: item 0 is "1". Only the tab at selectedIndex is selected; an
            // out-of-range index leaves none selected.
            addTab(newTab().setText("" + (j + 1)), selectedIndex == j);
        }
        // setOnScrollListener replaces any earlier scroll listener rather than adding one.
        mPager.setOnScrollListener(new ScrollSyncListener(this, mPager));
        mPager.setOnFlingListener(new FlingSyncListener(this));
    }

    /**
     * Requires a LinearLayoutManager or the cast fails. It returns the first partly visible
     * position, which is NO_POSITION (-1) when nothing is shown.
     */
    final int logVisiblePosition(RecyclerView recyclerView) {
        LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
        int firstCompletelyVisibleItemPosition = lm.findFirstCompletelyVisibleItemPosition();
        int firstVisibleItemPosition = lm.findFirstVisibleItemPosition();
        Logger.getInstance().log("TAB", "visible position: " + firstCompletelyVisibleItemPosition + " - " + firstVisibleItemPosition);
        return lm.findFirstVisibleItemPosition();
    }
}
