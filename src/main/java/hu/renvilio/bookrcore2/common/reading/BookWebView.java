/*
 * A WebView that renders book pages and sends script into them. configure must run first: it
 * enables JavaScript and registers the bridge object under the name Bookr. The helper scripts that
 * injectHelpers defines forward calls to that object. Scripts are run through runScriptAsync,
 * evaluateScript or loadScript. onMeasure fixes the view to a 1024:600 box and scales the page so
 * 1024 CSS pixels fill the measured width.
 */
package hu.renvilio.bookrcore2.common.reading;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class BookWebView extends WebView {
    public BookWebView(Context context) {
        super(context);
    }

    public BookWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BookWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Method used to inject depends on the platform version
     *
     * @param script String
     * @throws Exception Exception
     */
    final void evaluateScript(final String script) throws Exception {
        // Before KitKat there is no evaluateJavascript, so this throws a plain Exception and the
        // caller must handle it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            throw new Exception();
        } else {
            // The null callback means any value the script returns is discarded.
            evaluateJavascript(script, null);
        }
    }

    /**
     * Run on the UI thread the given script
     *
     * @param script String
     */
    public void runScriptAsync(final String script) {
        // Posting defers the run to the view's message queue, so this may be called from any
        // thread.
        post(new ScriptRunnable(this, script));
    }

    /**
     * Load script directly into the page
     *
     * @param script String
     */
    final void loadScript(final String script) {
        // Runs the script by navigating to a javascript: URL, which works on old API levels where
        // evaluateScript throws.
        loadUrl("javascript:" + script);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void configure(JsBridge jsBridge, boolean hwOverlayEnabled) {
        final WebSettings webSettings = getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setTextZoom(100);
        webSettings.setBlockNetworkImage(false);
        webSettings.setBlockNetworkLoads(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setAllowFileAccessFromFileURLs(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            enableSlowWholeDocumentDraw();
            setNestedScrollingEnabled(false);
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        Paint layerPaint = new Paint();
        layerPaint.setDither(false);
        layerPaint.setAntiAlias(false);
        layerPaint.setFilterBitmap(false);

        // Hardware layers use the GPU. The software path renders in memory and lowers the drawing
        // cache quality to reduce its cost.
        if (hwOverlayEnabled) {
            setLayerType(View.LAYER_TYPE_HARDWARE, layerPaint);
        } else {
            setLayerType(View.LAYER_TYPE_SOFTWARE, layerPaint);
            setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
        }
        // The name Bookr must match the JavaScript in injectHelpers, which calls
        // Bookr.bookrGotoPage and Bookr.bookrLogAction.
        addJavascriptInterface(jsBridge, "Bookr");
    }

    /**
     * Helper functions
     */
    public void injectHelpers() {
        runScriptAsync("function BookRGotoPage(page) { Bookr.bookrGotoPage(page);}");
        runScriptAsync("function BookRLogAction(name) { Bookr.bookrLogAction(name);}");
    }

    public void initPage() {
        runScriptAsync("BookrKidsPageInit()");
    }

    public void startAnimation() {
        runScriptAsync("startAnim()");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 1024/600 is about 1.7067. For a 1280x600 spec the ratio is 2.133, which is too wide, so
        // height becomes round(1280/1.7067) = 750. For 800x600 the ratio is 1.333, which is too
        // tall, so width becomes 1024. The result can exceed the size the parent offered.
        float aspectRatio = 1024f / 600;
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        float currentAspectRatio = (float) width / (float) height;
        if (currentAspectRatio < aspectRatio) {
            // TOO TALL
            width = Math.round(height * aspectRatio);
        } else if (currentAspectRatio > aspectRatio) {
            // TOO WIDE
            height = Math.round(width / aspectRatio);
        }

        // Scale is the percentage that makes 1024 page pixels span the width. 1280 gives 125, 1024
        // gives 100.
        setInitialScale(Math.round((width / 1024f) * 100f));
        setMeasuredDimension(width, height);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // Keep parent views from intercepting touches
        requestDisallowInterceptTouchEvent(true);
        return super.onTouchEvent(event);
    }
}
