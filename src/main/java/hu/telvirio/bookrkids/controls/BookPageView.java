/*
 * Configures the shared page view for this app. It supplies the layout ids of the web view and
 * loading indicators, always shows loading, and takes the hardware layer choice from the app
 * settings.
 */
package hu.telvirio.bookrkids.controls;

import android.content.Context;
import android.util.AttributeSet;

import com.cyroto.edu.R;

import hu.telvirio.bookrkids.App;
import hu.renvilio.bookrcore2.common.reading.BasePageView;

public class BookPageView extends BasePageView {
    public BookPageView(Context context) {
        super(context);
    }

    @Override
    protected boolean isHardwareLayerEnabled() {
        // Read from App.instance settings, so it must be initialised before this is queried.
        return App.instance.getSettings().isHardwareLayerEnabled();
    }

    public BookPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookPageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getLoadingAnimationId() {
        return R.id.loading_animation;
    }

    @Override
    protected int getLoadingId() {
        return R.id.loading;
    }

    @Override
    protected int getWebViewId() {
        return R.id.webView;
    }

    @Override
    protected boolean showLoading() {
        return true;
    }
}
