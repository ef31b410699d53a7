/*
 * Robolectric tests of the book reader. The @Before signs in, starts the activity, clicks through
 * the welcome and detail screens into BookFragment, and keeps its page list and tabs. The helpers
 * map an adapter position to the page view, its BookWebView and Robolectric's ShadowWebView, which
 * records loaded URLs, evaluated scripts and the JavaScript interface. The tests then check
 * loading, page scripts, bridge calls, scrolling kept in step with the tabs, layer type, page
 * proportions and load errors.
 */
package hu.telvirio.bookrkids;

import static hu.telvirio.bookrkids.AppRule.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyroto.edu.R;

import hu.renvilio.bookrcore2.Settings;
import hu.renvilio.bookrcore2.common.reading.BookWebView;
import hu.renvilio.bookrcore2.common.reading.JsBridge;
import hu.telvirio.bookrkids.controls.BookPageView;
import hu.telvirio.bookrkids.controls.RecyclerTabLayout;
import hu.telvirio.bookrkids.fragments.BookDetailFragment;
import hu.telvirio.bookrkids.fragments.BookFragment;
import hu.telvirio.bookrkids.fragments.WelcomeFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/** A signed-in user opens The Little Fox (three pages) from the welcome screen and reads it. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    @Rule
    public AppRule app = new AppRule();

    private MainActivity activity;
    private RecyclerView pager;
    private RecyclerTabLayout tabs;

    @Before
    public void openTheReader() throws Exception {
        // Signing in before start means the activity comes up with a signed-in core.
        App.instance.getCore().signIn("reader", "secret");
        activity = app.start();
        waitForCore();
        click(screen(activity, WelcomeFragment.class), "The Little Fox");
        click(screen(activity, BookDetailFragment.class), "Read");
        // The reader's pages must be laid out before their views are looked up, so the looper runs
        // after the click.
        idle(100);
        View reader = screen(activity, BookFragment.class);
        pager = reader.findViewById(R.id.book_pages);
        tabs = reader.findViewById(R.id.book_tabs);
    }

    /**
     * findViewHolderForAdapterPosition gives null for a position that is not laid out, so this
     * fails with a NullPointerException for pages that are not bound.
     */
    private BookPageView page(int position) {
        return (BookPageView) pager.findViewHolderForAdapterPosition(position).itemView;
    }

    private BookWebView webView(int position) {
        return page(position).findViewById(R.id.webView);
    }

    private ShadowWebView web(int position) {
        return shadowOf(webView(position));
    }

    private int visiblePage() {
        return ((LinearLayoutManager) pager.getLayoutManager()).findFirstVisibleItemPosition();
    }

    @Test
    public void detailThenReaderThenBack() {
        // The detail screen stays under the reader, so its views can still be read here.
        View detail = screen(activity, BookDetailFragment.class);
        assertEquals("The Little Fox", ((TextView) detail.findViewById(R.id.detail_title)).getText().toString());
        assertEquals(0xFFE65100, ((android.graphics.drawable.ColorDrawable) detail.getBackground()).getColor());
        assertEquals(3, tabs.getTabCount());
        assertEquals(0, tabs.getSelectedTabPosition());
        // The first page loads from the assets (books/1/1.html), and its loading spinner stays
        // visible until the page finishes.
        assertEquals("file:///android_asset/books/1/1.html", web(0).getLastLoadedUrl());
        assertEquals(View.VISIBLE, page(0).findViewById(R.id.loading).getVisibility());

        // Back removes only the reader, leaving the detail screen visible again.
        activity.onBackPressed();
        idle(0);
        assertTrue(activity.findFragments(BookFragment.class).isEmpty());
        assertTrue(activity.findFragments(BookDetailFragment.class).get(0).isVisible());
    }

    @Test
    public void aLoadedPageRunsItsScripts() {
        // The shadow WebView does not report a finished load, so the test calls the client's
        // onPageFinished itself.
        web(0).getWebViewClient().onPageFinished(webView(0), web(0).getLastLoadedUrl());
        assertEquals(View.GONE, page(0).findViewById(R.id.loading).getVisibility());
        // The scripts must arrive in this order: the two bridge wrappers, then page init, then the
        // animation. Each inner loop runs main-looper tasks one at a time, up to 20, until that
        // script is the last one evaluated, so scripts posted later are still caught in sequence.
        String[] scripts = {"function BookRGotoPage(page) { Bookr.bookrGotoPage(page);}",
                "function BookRLogAction(name) { Bookr.bookrLogAction(name);}", "BookrKidsPageInit()", "startAnim()"};
        for (String script : scripts) {
            for (int i = 0; i < 20 && !script.equals(web(0).getLastEvaluatedJavascript()); i++) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            assertEquals(script, web(0).getLastEvaluatedJavascript());
        }
    }

    @Test
    public void pagesCallTheBridge() {
        JsBridge bridge = (JsBridge) web(0).getJavascriptInterface("Bookr");
        // Index 2 is the third page; the bridge must move both the tab selection and the pager
        // there.
        bridge.bookrGotoPage(2);
        idle(100);
        assertEquals(2, tabs.getSelectedTabPosition());
        assertEquals(2, visiblePage());
        bridge.bookrLogAction("page 3");
        // get(1) expects one earlier analytics entry before this action's entry.
        assertTrue(ShadowLog.getLogsForTag("analytics").get(1).msg.startsWith("page/action/page 3 user="));
    }

    @Test
    public void scrollAndFlingFollowThePages() {
        pager.smoothScrollToPosition(1);
        // The smooth scroll animates, so the longer idle lets it settle before the position is
        // read.
        idle(2000);
        assertEquals(1, visiblePage());
        assertEquals(1, tabs.getSelectedTabPosition());
        // fling returns true when a fling starts; each fling moves exactly one page, from 1 to 2
        // forward and back to 1 with negative velocity.
        assertTrue(pager.fling(8000, 0));
        idle(100);
        assertEquals(2, tabs.getSelectedTabPosition());
        assertEquals(2, visiblePage());
        pager.fling(-8000, 0);
        idle(100);
        assertEquals(1, visiblePage());
    }

    @Test
    public void hardwareLayerSettingAndPageProportions() {
        BookWebView webView = webView(0);
        assertEquals(View.LAYER_TYPE_HARDWARE, webView.getLayerType());
        // commit() writes at once, so rebinding page 0 through notifyItemChanged reads the new
        // value and switches the layer to software.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(Settings.PREF_HARDWARE_LAYER, false).commit();
        pager.getAdapter().notifyItemChanged(0);
        idle(100);
        assertEquals(View.LAYER_TYPE_SOFTWARE, webView(0).getLayerType());

        // The view keeps a 1024:600 ratio and enlarges the other side to fit: height 600 with
        // width 512 measures 1024 wide, and width 2048 measures 2048 × 600 / 1024 = 1200 high.
        webView.measure(MeasureSpec.makeMeasureSpec(512, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY));
        assertEquals(1024, webView.getMeasuredWidth());
        webView.measure(MeasureSpec.makeMeasureSpec(2048, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY));
        assertEquals(1200, webView.getMeasuredHeight());
    }

    @Test
    public void aPageThatCannotLoadShowsTheError() {
        // Error code -1 for the loaded URL must surface as a toast.
        web(0).getWebViewClient().onReceivedError(webView(0), -1, "missing", web(0).getLastLoadedUrl());
        idle(0);
        assertEquals("The book could not be loaded.", toast());
    }
}
