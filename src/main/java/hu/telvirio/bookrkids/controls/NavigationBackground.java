/*
 * A plain view whose height is always measured from its own minimum instead of the parent's
 * constraint, except in the layout editor.
 */
package hu.telvirio.bookrkids.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class NavigationBackground extends View {

    public NavigationBackground(Context context) {
        super(context);
    }

    public NavigationBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NavigationBackground(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public NavigationBackground(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A spec of 0 is UNSPECIFIED with size 0, so View's default measuring gives the suggested
        // minimum height, which comes from minHeight or the background. In edit mode the real spec
        // is kept so previews look normal.
        heightMeasureSpec = isInEditMode() ? heightMeasureSpec : 0;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
