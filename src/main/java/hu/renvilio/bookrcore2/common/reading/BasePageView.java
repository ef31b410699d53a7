/*
 * Subclasses name the three child views by id and answer the hardware-layer and show-loading
 * questions, and onFinishInflate resolves those ids once. loadPage configures the web view,
 * installs a fresh client per load, shows the loading view and then starts the load. The client
 * hides the loading view when the page finishes. Unless an error came first, it then runs the page
 * setup in order: helpers, page init, animation.
 */
package hu.renvilio.bookrcore2.common.reading;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * A page: its BookWebView, and a loading view with an animation that shows while the page loads.
 */
public abstract class BasePageView extends FrameLayout {
    private BookWebView webView;
    private View loading;
    private ImageView loadingAnimation;

    public BasePageView(Context context) {
        super(context);
    }

    public BasePageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BasePageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected abstract boolean isHardwareLayerEnabled();

    protected abstract int getLoadingAnimationId();

    protected abstract int getLoadingId();

    protected abstract int getWebViewId();

    /** Whether the loading view shows while a page loads. */
    protected abstract boolean showLoading();

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Resolved only after inflation, so loadPage must not run before the view is inflated from
        // a layout holding these ids.
        webView = findViewById(getWebViewId());
        loading = findViewById(getLoadingId());
        loadingAnimation = findViewById(getLoadingAnimationId());
    }

    /** Loads the page; onError runs when it cannot load. */
    public void loadPage(String url, JsBridge jsBridge, final Runnable onError) {
        webView.configure(jsBridge, isHardwareLayerEnabled());
        webView.setWebViewClient(new WebViewClient() {
            // Kept per client, and each load sets a new client, so an error on one load does not
            // block setup on the next.
            private boolean failed;

            @Override
            public void onPageFinished(WebView view, String url) {
                // Hides loading on every finish, failed or not; only the setup below waits on
                // success.
                setLoading(false);
                if (!failed) {
                    webView.injectHelpers();
                    webView.initPage();
                    webView.startAnimation();
                }
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                failed = true;
                onError.run();
            }
        });
        // Shown before loadUrl so it is up before any client callback.
        setLoading(showLoading());
        webView.loadUrl(url);
    }

    private void setLoading(boolean shown) {
        loading.setVisibility(shown ? View.VISIBLE : View.GONE);
        // A drawable that is not Animatable only changes visibility.
        Drawable animation = loadingAnimation.getDrawable();
        if (animation instanceof Animatable) {
            if (shown) {
                ((Animatable) animation).start();
            } else {
                ((Animatable) animation).stop();
            }
        }
    }
}
