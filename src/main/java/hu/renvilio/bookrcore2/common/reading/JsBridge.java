/*
 * Exposed to page JavaScript, whose calls arrive off the main thread, which is why page changes
 * are posted to the tabs.
 */
package hu.renvilio.bookrcore2.common.reading;

import android.webkit.JavascriptInterface;

import com.google.android.material.tabs.TabLayout;

import hu.renvilio.bookrcore2.common.analytics.Analytics;

/**
 * The page's "Bookr" object. Pages are counted from 0, as the pager's positions are.
 */
public class JsBridge {
    private final TabLayout tabs;

    /** The tabs move the pager. */
    public JsBridge(TabLayout tabs) {
        this.tabs = tabs;
    }

    @JavascriptInterface
    public void bookrGotoPage(final int page) {
        // Out-of-range pages, negative ones included, get a null tab and are ignored; selecting a
        // tab is what moves the pager.
        tabs.post(() -> {
            TabLayout.Tab tab = tabs.getTabAt(page);
            if (tab != null) {
                tab.select();
            }
        });
    }

    @JavascriptInterface
    public void bookrLogAction(String name) {
        Analytics.trackEvent("page", "action", name);
    }
}
