/*
 * Drives MainActivity end to end under Robolectric through AppRule: each test starts the activity,
 * waits for the core to load the library, then reads screens, popups, logs and toasts by their
 * visible texts. The account server, the core asset name, the shared preferences and the network
 * shadow are set before or during a test to pick the case. Several tests call activity methods or
 * post registry events directly rather than tapping, to reach a state in one step.
 */
package hu.telvirio.bookrkids;

import static hu.telvirio.bookrkids.AppRule.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Xml;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.cyroto.edu.R;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import hu.renvilio.bookrcore2.Core;
import hu.telvirio.bookrkids.events.*;
import hu.telvirio.bookrkids.fragments.*;
import network.ConnectivityStatus;
import server.AccountServer;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * One day in milliseconds, used to place subscription ends around whole-day limits.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    @Rule
    public AppRule app = new AppRule();

    private static String syncText(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.text_sync_progress)).getText().toString();
    }

    @Test
    public void startShowsTheProgressThenTheBooksAndOpensALinkedBook() throws Exception {
        // Signing in before the start lets the linked book open without the login popup that a
        // signed-out user gets.
        App.instance.getCore().signIn("anna", "secret");
        MainActivity activity = app.start(new Intent(Intent.ACTION_VIEW, Uri.parse("bookr://book/2")));
        TextView loading = activity.findViewById(R.id.text_loading);
        // While loading, the label ends with a percentage in parentheses, such as (37%).
        assertTrue(loading.getText().toString().matches(".+ \\(\\d+%\\)"));
        waitForCore();
        assertEquals("Loading the library (100%)", loading.getText().toString());
        // Once loading ends, the label keeps its last text at 100% but is hidden.
        assertEquals(View.GONE, loading.getVisibility());
        // Welcome texts in layout order: the two buttons, the category buttons sorted by number
        // and shown by name, then the book titles.
        assertEquals(Arrays.asList("Search", "Settings", "Animals", "Night sky", "The Little Fox", "The Brave Bear",
                "Stars at Night"), texts(screen(activity, WelcomeFragment.class)));
        assertTrue(texts(screen(activity, BookDetailFragment.class)).contains("The Brave Bear"));
        // The link has been used up: the intent data is cleared, and the analytics log records the
        // book id with the user id.
        assertNull(activity.getIntent().getData());
        assertEquals("book//2 user=" + App.instance.getCore().getUser().getId(), lastLog("analytics"));
    }

    @Test
    public void aCoreThatCannotLoadOffersRetry() throws Exception {
        // A missing asset makes the load fail: the retry popup cannot be cancelled, and no welcome
        // screen is added.
        Core.databaseAsset = "missing.json";
        MainActivity activity = app.start();
        waitForCore();
        assertFalse(popup(activity, "popup").isCancelable());
        assertTrue(activity.findFragments(WelcomeFragment.class).isEmpty());
        // The asset name is put back before Retry so the second load succeeds.
        Core.databaseAsset = "core.json";
        click(popupView(activity, "popup"), "BTN_RETRY");
        waitForCore();
        assertNull(popup(activity, "popup"));
        assertEquals(1, activity.findFragments(WelcomeFragment.class).size());
    }

    @Test
    public void activationShowsNoPopupWhenStoredOrRefused() throws Exception {
        // A stored activation flag skips the check and logs ACTIVATED_BEFORE; once the preferences
        // are cleared, a new check logs ACTIVATION_UNAVAILABLE and still shows no popup.
        PreferenceManager.getDefaultSharedPreferences(App.instance).edit().putBoolean("TABLET_ACTIVATED", true).commit();
        MainActivity activity = app.start();
        waitForCore();
        assertTrue(lastLog("system").contains("ACTIVATED_BEFORE"));
        PreferenceManager.getDefaultSharedPreferences(activity).edit().clear().commit();
        activity.checkActivation();
        idle(600);
        assertTrue(lastLog("system").contains("ACTIVATION_UNAVAILABLE"));
        assertNull(popup(activity, "popup"));
    }

    @Test
    public void syncBarSubscriptionPopupsAndForceUpdate() throws Exception {
        // The subscription ends 10.5 days from now, with the third argument true; the popup shown
        // at start is the 5-day warning checked below.
        AccountServer.setSubscription("ending", System.currentTimeMillis() + 10 * DAY + DAY / 2, true);
        App.instance.getCore().signIn("ending", "secret");
        MainActivity activity = app.start();
        waitForCore();
        assertEquals(Arrays.asList("Subscription ending", "Your subscription ends in 5 days.", "OK"),
                texts(popupView(activity, "popup")));
        click(popupView(activity, "popup"), "OK");

        // showMainFragment and idle(0) put the main screen in place before the sync bar is driven
        // by hand.
        activity.showMainFragment();
        idle(0);
        // A sync event at 0.5 shows the bar with 50%; the finished event hides it only after a
        // delay, so idle(1100) is needed before it is GONE.
        activity.onSyncStatusChanged(new SyncStatusEvent(true, 0.5f));
        assertEquals(View.VISIBLE, activity.syncLayout.getVisibility());
        assertEquals("50%", syncText(activity));
        activity.onSyncStatusChanged(new SyncStatusEvent(false, 1));
        idle(1100);
        assertEquals(View.GONE, activity.syncLayout.getVisibility());
        // Finishing the sync once the popup is closed shows no new popup.
        assertNull(popup(activity, "popup"));

        // This account's subscription ended 19.5 days ago, with the third argument false; the
        // popup of the next activity reports 20 days left to renew.
        AccountServer.setSubscription("expired", System.currentTimeMillis() - 20 * DAY + DAY / 2, false);
        App.instance.getCore().signIn("expired", "secret");
        // A second activity is built so the subscription check runs again at start; it is torn
        // down here because AppRule.after only destroys the controller from start.
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(texts(popupView(second.get(), "popup")).contains("Your subscription has expired. You have 20 days left to renew it."));
        second.pause().stop().destroy();

        // The loaded table brings MIN_APP_VERSION 2.5.1 and the BTN_DOWNLOAD label, so the next
        // finished sync shows a version popup that cannot be cancelled, with its button labelled
        // from that table.
        App.instance.getCore().load(new ByteArrayInputStream(
                "{'strings': {'MIN_APP_VERSION': '2.5.1', 'BTN_DOWNLOAD': 'Get'}, 'books': []}".getBytes()), () -> {
        });
        activity.onSyncStatusChanged(new SyncStatusEvent(false, 1));
        idle(0);
        assertFalse(popup(activity, "popup_version_constraint").isCancelable());
        click(popupView(activity, "popup_version_constraint"), "Get");
        // The button starts a market VIEW intent for the app's own package.
        assertEquals(Uri.parse("market://details?id=com.cyroto.edu"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void syncPopupStartsASyncThatReachesTheBar() throws Exception {
        MainActivity activity = app.start();
        waitForCore();
        activity.showMainFragment();
        // The posted event shows the confirm popup; OK starts a real sync, so the test polls
        // isSyncing as waitForCore does and idles once, which leaves the bar at 100%.
        App.instance.getEventRegistry().post(new SyncPopupEvent());
        idle(0);
        assertEquals(Arrays.asList("New books", "New books are available. Load them now?", "OK", "Cancel"),
                texts(popupView(activity, "popup")));
        click(popupView(activity, "popup"), "OK");
        for (int i = 0; i < 2000 && App.instance.isSyncing(); i++) {
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("100%", syncText(activity));
        // The bar hides after the same delay as in the hand-driven case.
        idle(1100);
        assertEquals(View.GONE, activity.syncLayout.getVisibility());
    }

    @Test
    public void aSignedOutUserGetsTheLoginPopupOnceAndTokenEventsReachIt() throws Exception {
        MainActivity activity = app.start(new Intent(Intent.ACTION_VIEW, Uri.parse("bookr://book/1")));
        waitForCore();
        // Opening a book while signed out adds the login popup; after both the link and this call,
        // exactly one fragment has the loginpopup tag.
        activity.openBookWithColor(1, 0);
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> "loginpopup".equals(f.getTag())).count());
        View login = popupView(activity, "loginpopup");
        EditText name = login.findViewById(R.id.login_name);
        // Empty fields are refused, and the error text appears.
        click(login, "Sign in");
        assertTrue(texts(login).contains("Wrong login or password."));
        name.setText("anna");
        // ExpiredTokenEvent resets the open form: the name just typed is cleared and the error
        // hidden, leaving only the labels and the button.
        App.instance.getEventRegistry().post(new ExpiredTokenEvent());
        idle(0);
        assertEquals(Arrays.asList("Login", "Password", "Sign in"), texts(login));

        name.setText("anna");
        ((EditText) login.findViewById(R.id.login_password)).setText("secret");
        click(login, "Sign in");
        // A correct sign-in logs the user in, dismisses the popup and runs the activation check,
        // which logs ACTIVATION_UNAVAILABLE.
        assertTrue(App.instance.getCore().isLoggedIn());
        assertNull(popup(activity, "loginpopup"));
        assertTrue(lastLog("system").contains("ACTIVATION_UNAVAILABLE"));

        activity.showMainFragment();
        // Either token event removes the info screen that showMainFragment adds and leaves exactly
        // one welcome screen.
        App.instance.getEventRegistry().post(new ExpiredTokenEvent());
        idle(0);
        assertTrue(activity.findFragments(InfoFragment.class).isEmpty());
        activity.showMainFragment();
        App.instance.getEventRegistry().post(new InvalidTokenEvent());
        idle(0);
        assertTrue(activity.findFragments(InfoFragment.class).isEmpty());
        assertEquals(1, activity.findFragments(WelcomeFragment.class).size());
    }

    /**
     * Counts ConnectivityEvent posts on the app's event registry, not the ConnectivityChangedEvent
     * that ConnectivityReceiver posts on EventBus's default bus; the test expects one per
     * broadcast.
     */
    public static class ConnectivityCounter {
        int events;

        @Subscribe
        public void onConnectivity(ConnectivityEvent event) {
            events++;
        }
    }

    @Test
    public void connectivityChangesAndTheNetworkRules() throws Exception {
        MainActivity activity = app.start();
        waitForCore();
        assertTrue(MainActivity.isNetworkUsable());
        ConnectivityCounter counter = new ConnectivityCounter();
        App.instance.getEventRegistry().register(counter);
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // A connected mobile network gives MOBILE_CONNECTED and one event, and it counts as
        // usable, with no toast, while Wi-Fi-only is off.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(0);
        App.instance.getEventRegistry().unregister(counter);
        assertEquals(ConnectivityStatus.MOBILE_CONNECTED, MainActivity.networkState);
        assertEquals(1, counter.events);
        assertTrue(MainActivity.isNetworkUsable());
        assertTrue(activity.checkNetworkState());
        assertNull(ShadowToast.getLatestToast());

        // Turning on Wi-Fi-only through the same preference that SettingsFragment writes makes
        // mobile unusable, and checkNetworkState shows a toast naming that reason.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(Core.PREF_WIFI_ONLY, true).commit();
        assertFalse(MainActivity.isNetworkUsable());
        assertFalse(activity.checkNetworkState());
        assertEquals("Downloads are set to Wi-Fi only.", toast());

        // No active network gives OFFLINE, and the toast names that reason instead.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(0);
        assertEquals(ConnectivityStatus.OFFLINE, MainActivity.networkState);
        assertFalse(MainActivity.isNetworkUsable());
        assertFalse(activity.checkNetworkState());
        assertEquals("No network connection.", toast());
    }

    @Test
    public void resumeHidesTheBarsAndAnimatesWhileLoading() throws Exception {
        // The missing asset keeps the loading screen up, so its animation stays on screen.
        Core.databaseAsset = "missing.json";
        MainActivity activity = app.start();
        View decor = activity.getWindow().getDecorView();
        // After the flags are cleared and the change is dispatched, the activity hides the status
        // bar again at once.
        decor.setSystemUiVisibility(0);
        decor.dispatchSystemUiVisibilityChanged(0);
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);

        // The platform's AnimatedVectorDrawable only starts on a hardware draw, which Robolectric has not:
        // the compat drawable, inflated without delegating to it, runs its animators on the main looper.
        XmlResourceParser parser = activity.getResources().getXml(R.drawable.loading_animation);
        // Skips to the first start tag so that createFromXmlInner begins at the drawable's root
        // element.
        while (parser.next() != XmlPullParser.START_TAG) {
        }
        AnimatedVectorDrawableCompat animation = AnimatedVectorDrawableCompat.createFromXmlInner(activity,
                activity.getResources(), parser, Xml.asAttributeSet(parser), activity.getTheme());
        ((ImageView) activity.findViewById(R.id.loading_animation)).setImageDrawable(animation);
        // Resuming after the flags are cleared hides the navigation bar again and starts the
        // loading animation; pausing stops it.
        app.controller.pause();
        decor.setSystemUiVisibility(0);
        app.controller.resume();
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        assertTrue(animation.isRunning());
        app.controller.pause();
        assertFalse(animation.isRunning());
    }

    @Test
    public void menuActionsAddTheirScreens() throws Exception {
        MainActivity activity = app.start();
        waitForCore();
        activity.showMainFragment();
        idle(0);
        // The info screen shows the build's version name.
        assertTrue(texts(screen(activity, InfoFragment.class)).contains("4.2.9"));
        // Settings and a category button each add their screen; the category button passes its
        // number, 1 for Animals, as ARG_SEARCH_CATEGORY_ID.
        click(screen(activity, WelcomeFragment.class), "Settings");
        assertEquals(1, activity.findFragments(SettingsFragment.class).size());
        click(screen(activity, WelcomeFragment.class), "Animals");
        assertEquals(1, activity.findFragments(SearchFragment.class).get(0).requireArguments().getInt("ARG_SEARCH_CATEGORY_ID"));
        // openSearch(true) marks the search as explicit in the new fragment's arguments.
        activity.openSearch(true);
        idle(0);
        assertTrue(activity.findFragments(SearchFragment.class).get(0).requireArguments().getBoolean("explicit_search"));
        // A further category search replaces the open one rather than stacking: one SearchFragment
        // remains, now with category 2.
        activity.openSearchCategory(2, SearchFragment.SearchParamType.SEARCH_CAT_ID);
        idle(0);
        assertEquals(1, activity.findFragments(SearchFragment.class).size());
        assertEquals(2, activity.findFragments(SearchFragment.class).get(0).requireArguments().getInt("ARG_SEARCH_CATEGORY_ID"));
    }
}
