/*
 * A linear layout manager that lays out extra off-screen content so nearby items are prepared
 * before they scroll into view.
 */
package hu.telvirio.bookrkids.controls;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class PreCachingLayoutManager extends LinearLayoutManager {

    public PreCachingLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public PreCachingLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected int getExtraLayoutSpace(RecyclerView.State state) {
        // Extra space is half the width, so a 1080 px wide list prepares about 540 px beyond the
        // visible area.
        return getWidth() / 2;
    }
}
