/*
 * Hosts the app's fragment screens and drives start-up. onCreate starts the application once and
 * runs checkReady, which polls the core every 500 ms and shows load progress until the core is
 * ready. It then sets the analytics user and push topics, sets the welcome screen as root if none
 * is present, starts the deep-link session and checks serial activation. Between onStart and
 * onStop the activity is registered on the event registry, whose events update the sync bar, show
 * alert popups, handle token errors and store connectivity in the static networkState. Book,
 * search and settings screens are built as fragments with argument bundles and passed to
 * addFragment, while popup buttons, delayed runnables and listeners are static nested classes that
 * hold this activity and call back into it.
 */
package hu.telvirio.bookrkids;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import bolts.AnalyticsUser;

import com.cyroto.edu.R;
import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.facebook.CallbackManager;
import com.facebook.internal.CallbackManagerImpl;
import com.google.firebase.messaging.FirebaseMessaging;

import deeplink.DeepLinkSession;
import hu.telvirio.bookrkids.events.BookSyncErrorEvent;
import hu.telvirio.bookrkids.events.ConnectivityEvent;
import hu.telvirio.bookrkids.events.ExpiredTokenEvent;
import hu.telvirio.bookrkids.events.InvalidTokenEvent;
import hu.telvirio.bookrkids.events.LoginEvent;
import hu.telvirio.bookrkids.events.NotificationEvent;
import hu.telvirio.bookrkids.events.SyncPopupEvent;
import hu.telvirio.bookrkids.events.SyncStatusEvent;
import hu.telvirio.bookrkids.fragments.AlertDialogFragment;
import hu.telvirio.bookrkids.fragments.BookDetailFragment;
import hu.telvirio.bookrkids.fragments.BookFragment;
import hu.telvirio.bookrkids.fragments.InfoFragment;
import hu.telvirio.bookrkids.fragments.LoginPopupFragment;
import hu.telvirio.bookrkids.fragments.SearchFragment;
import hu.telvirio.bookrkids.fragments.SearchFragment.SearchParamType;
import hu.telvirio.bookrkids.fragments.SettingsFragment;
import hu.telvirio.bookrkids.fragments.WelcomeFragment;
import hu.telvirio.bookrkids.util.ActivityTracker;
import hu.renvilio.bookrcore2.Core;
import hu.renvilio.bookrcore2.SubscriptionHelper;
import hu.renvilio.bookrcore2.common.ActivationStatus;
import hu.renvilio.bookrcore2.common.analytics.Analytics;
import hu.renvilio.bookrcore2.common.logging.Logger;
import hu.renvilio.bookrcore2.common.ui.BaseActivity;
import hu.renvilio.bookrcore2.common.ui.popup.PopupFragment;
import network.ConnectivityStatus;
import network.event.ConnectivityChangedEvent;
import wrapper.ContextWrapperUtil;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity {
    /**
     * Last known connectivity, static so isNetworkUsable works without an instance; only
     * onConnectivityChanged writes it, and its starting UNKNOWN value counts as usable in both
     * network checks.
     */
    public static ConnectivityStatus networkState = ConnectivityStatus.UNKNOWN;

    /**
     * Created lazily by getCallbackManager; onActivityResult forwards every result to it.
     */
    private CallbackManager callbackManager = null;

    private TextView loadingText;
    private TextView syncProgressText;
    /**
     * Package-private because SyncAnimationListener sets it to GONE when the fade-out ends.
     */
    View syncLayout;
    /**
     * Set once a subscription popup has been shown, so onSyncStatusChanged shows at most one per
     * activity instance.
     */
    private boolean popupShown;
    /**
     * Guards the "activation available" popup in checkActivation, so repeated login or sync-end
     * events do not stack copies of it.
     */
    private boolean serialPopupShown;

    static {
        // Runs once at class load, before any layout is inflated, so AppCompat can inflate vector
        // drawables from resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Returns false for OFFLINE and for mobile data when the core is set to Wi-Fi only; Wi-Fi,
     * mobile without that setting, null and UNKNOWN give true. For example MOBILE_CONNECTED with
     * isWifiOnly true makes res false at both of the first two steps, and the fallback below does
     * not apply. Unlike checkNetworkState it shows no toast.
     */
    public static boolean isNetworkUsable() {
        boolean res = networkState == ConnectivityStatus.WIFI_CONNECTED || (networkState == ConnectivityStatus.MOBILE_CONNECTED && !App.instance.getCore().isWifiOnly(false));
        if (networkState == ConnectivityStatus.OFFLINE || (networkState == ConnectivityStatus.MOBILE_CONNECTED && App.instance.getCore().isWifiOnly(false))) {
            res = false;
        }
        if (res || networkState == null || networkState == ConnectivityStatus.UNKNOWN) {
            res = true;
        }
        return res;
    }

    final static String TAG = MainActivity.class.getSimpleName();

    /**
     * While loading it shows the progress percentage, e.g. 0.372 × 100 = 37.2 rounds to "37%". A
     * sync error stops the polling and shows a retry popup; otherwise the check is posted again
     * after 500 ms on the fragment holder, so the loop also stops if that view cannot be found.
     */
    final void checkReady() {
        Logger.getInstance().log("BOOKR", "checkReady() ");
        String loadingKey = App.instance.getCore().getString("TXT_SYNC_DATABASE");

        Crashlytics.log("Checking core ready: " + App.instance.getCore().isReady());
        if (!App.instance.getCore().isReady()) {
            loadingText.setText(loadingKey + " (" + Math.round(App.instance.getCore().getLoadProgress() * 100.0) + "%)");
            // A non-empty sync error string is what breaks the polling loop; RetryListener clears
            // it before calling this method again.
            if (App.instance.getSyncState().getError().length() > 0) {
                Logger.getInstance().log("Ready check: ", "error: " + App.instance.getSyncState().getError().length());
                String title = App.instance.getCore().getString("MSG_TITLE_ALERT");
                String text = App.instance.getCore().getString("ERR_SYNC");
                ArrayList<String> labels = new ArrayList<>();
                labels.add(App.instance.getCore().getString("BTN_RETRY"));
                ArrayList<PopupFragment.OnButtonClickListener> actions = new ArrayList<>();
                actions.add(new RetryListener(this));
                DialogFragment popup = AlertDialogFragment.newInstance(title, text, labels, actions, null);
                // Not cancelable, so the popup stays until its single retry button is pressed.
                popup.setCancelable(false);
                popup.show(getSupportFragmentManager(), "popup");
            } else {
                View holder = findViewById(R.id.fragmentHolder);
                if (holder != null) {
                    holder.postDelayed(new RetryDelayRunnable(this), 500);
                }
            }
        } else {

            // The analytics id is the user id only when a login name is present; otherwise it is
            // cleared.
            if (!App.instance.getCore().getUser().getLogin().isEmpty()) {
                AnalyticsUser.setId(App.instance.getCore().getUser().getId());
            } else {
                AnalyticsUser.setId(null);
            }

            // Each branch joins one plan topic and leaves the other, so once both calls succeed
            // the device is in one of the two.
            if (App.instance.getCore().isSubscriber()) {
                FirebaseMessaging.getInstance().subscribeToTopic("topics-subscriber");
                FirebaseMessaging.getInstance().unsubscribeFromTopic("topics-free");
            } else {
                FirebaseMessaging.getInstance().unsubscribeFromTopic("topics-subscriber");
                FirebaseMessaging.getInstance().subscribeToTopic("topics-free");
            }

            loadingText.setText(loadingKey + " (" + Math.round(App.instance.getCore().getLoadProgress() * 100.0) + "%)");

            Logger.getInstance().log(TAG, "Serial: " + App.instance.getCore().getSerial());

            Crashlytics.log("User logged in: " + App.instance.getCore().isLoggedIn() + " - " + App.instance.getCore().getUser().getLogin() + " - " + App.instance.getCore().getUser().getStatus());

            boolean shouldOpen = true;
            // Scans every fragment; if a WelcomeFragment is already present, as on a later
            // readiness check, no second one is set as root.
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof WelcomeFragment) {
                    shouldOpen = false;
                }
            }

            Logger.getInstance().log("BOOKR", "gotoWelcome: " + shouldOpen);

            if (shouldOpen) {
                Logger.getInstance().log(TAG, "UserId: " + App.instance.getCore().getUser().getId());
                App.instance.getCore().isLoggedIn();
                showWelcome();
                loadingText.setVisibility(View.GONE);
            }
            // The deep-link session reads the current intent's data, which onNewIntent keeps
            // current; book links come back through BookLinkListener.
            DeepLinkSession.getInstance().init(new BookLinkListener(this),
                    getIntent().getData(), this);
            // Runs only once the core is ready, as the last start-up step.
            checkActivation();
        }
    }

    /**
     * Returns early when a dialog with the version-constraint tag already exists. The popup is not
     * cancelable and its one button opens the store without dismissing it, so it stays up.
     */
    private void showForceUpdate() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment update = fm.findFragmentByTag("popup_version_constraint");
        if (update != null) {
            return;
        }

        ArrayList<String> labels = new ArrayList<>();
        labels.add(App.instance.getCore().getString("BTN_DOWNLOAD"));
        ArrayList<PopupFragment.OnButtonClickListener> actions = new ArrayList<>();
        actions.add(new DownloadClickListener(MainActivity.this));
        AlertDialogFragment popup = AlertDialogFragment.newInstance(App.instance.getCore().getString("MSG_TITLE_FORCE_UPDATE"), App.instance.getCore().getString("MSG_DESC_FORCE_UPDATE"), labels, actions, null);
        popup.setCancelable(false);
        // Showing is posted to the main looper instead of done inline, so it runs after the
        // current callback, such as onCreate, has returned.
        new Handler(Looper.getMainLooper()).post(new ForceUpdateRunnable(MainActivity.this, popup));
    }

    /**
     * Unlike openBookWithColor, this opens a BookFragment with no login check and no analytics
     * event.
     */
    public void openBookPage(int bookID) {
        BookFragment bookFragment = new BookFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("ARG_BOOK_ID", bookID);
        bookFragment.setArguments(bundle);
        addFragment(bookFragment);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Every resource and configuration lookup of this activity goes through the wrapped base
        // context.
        super.attachBaseContext(ContextWrapperUtil.wrap(base));
    }

    /**
     * Needs a logged-in user; otherwise only the login popup appears. The colour goes into the
     * bundle for BookDetailFragment next to the book id.
     */
    public void openBookWithColor(int bookID, @ColorInt int colorID) {
        if (App.instance.getCore().isLoggedIn()) {
            App.instance.onBookOpened();
            Analytics.trackEvent("book", "", String.valueOf(bookID));
            BookDetailFragment bookFragment = new BookDetailFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("ARG_BOOK_ID", bookID);
            bundle.putInt("ARG_BACKGROUND_COLOR_REFERENC", colorID);

            bookFragment.setArguments(bundle);
            addFragment(bookFragment);
        } else {
            showLoginPopup();
        }
    }

    public void setUiVisibilityListener() {
        final View decorView = getWindow().getDecorView();
        // Re-hides the system bars whenever they reappear; onResume installs it each time, right
        // after hideSystemUi.
        decorView.setOnSystemUiVisibilityChangeListener(new SystemUiListener(this, decorView));
    }

    /**
     * Same result as isNetworkUsable but also shows a toast: MSG_NO_NETWORK when offline and
     * MSG_3G_ONLY on mobile data with the Wi-Fi-only setting. null and UNKNOWN return true with no
     * toast.
     */
    public boolean checkNetworkState() {
        boolean res = (networkState == ConnectivityStatus.WIFI_CONNECTED) || (networkState == ConnectivityStatus.MOBILE_CONNECTED && !App.instance.getCore().isWifiOnly(false));
        if (networkState == ConnectivityStatus.OFFLINE) {
            notifyUser("MSG_NO_NETWORK", "");
        } else if ((networkState == ConnectivityStatus.MOBILE_CONNECTED) && App.instance.getCore().isWifiOnly(false)) {
            notifyUser("MSG_3G_ONLY", "");
        }
        if (res || networkState == null || networkState == ConnectivityStatus.UNKNOWN) {
            res = true;
        }

        return res;
    }

    /**
     * Decides the serial activation status and shows a popup for two of the four cases. A stored
     * TABLET_ACTIVATED flag wins over the serial; a serial of "true" stores that flag, so the
     * approval popup shows once and later calls stop at ACTIVATED_BEFORE.
     */
    public void checkActivation() {
        final Core session = App.instance.getCore();

        ActivationStatus status;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        if (pref.getBoolean("TABLET_ACTIVATED", false)) {
            status = ActivationStatus.ACTIVATED_BEFORE;
        } else {
            final String sn = session.getSerial();
            if ("true".equals(sn)) {
                // commit writes synchronously, so the flag is saved before the popup is scheduled.
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("TABLET_ACTIVATED", true).commit();
                status = ActivationStatus.ACTIVATED_NOW;
            } else {
                if ("free".equals(sn)) {
                    status = ActivationStatus.ACTIVATION_AVAILABLE;
                } else {
                    status = ActivationStatus.ACTIVATION_UNAVAILABLE;
                }
            }
        }
        Bundle bundle = new Bundle();
        bundle.putString("status", status.name());
        // Logged at ASSERT level with the status name in the bundle.
        Logger.getInstance().log(Log.ASSERT, "system", "Serial activation status determined", bundle);

        ArrayList<String> labels = new ArrayList<>();
        ArrayList<PopupFragment.OnButtonClickListener> actions = new ArrayList<PopupFragment.OnButtonClickListener>();
        String text = "";
        switch (status) {
            case ACTIVATED_BEFORE:
                return;
            case ACTIVATED_NOW:
                text = App.instance.getCore().getString("MSG_SERIAL_SUBSCRIBE_APPROVED");
                // Labels are passed as keys such as BTN_OK, while title and text are resolved
                // through the core here.
                labels.add("BTN_OK");
                actions.add(new SerialOkListener(this));
                break;
            case ACTIVATION_AVAILABLE:
                // This case is reached again on every login and sync end, so without the flag each
                // would add another popup.
                if (this.serialPopupShown) {
                    return;
                }
                this.serialPopupShown = true;
                text = App.instance.getCore().getString("MSG_SERIAL_SUBSCRIBE_AVAILABLE");
                labels.add("BTN_CANCEL");
                actions.add(new SerialCancelListener(this));
                labels.add("BTN_LOGIN");
                actions.add(new SerialLoginListener(this));
                break;
            case ACTIVATION_UNAVAILABLE:
                return;
        }
        // Shown 500 ms later through SerialPopupRunnable, under the "popup" tag that other alerts
        // also use.
        final AlertDialogFragment popup = AlertDialogFragment.newInstance(App.instance.getCore().getString("MSG_TITLE_ALERT"), text, labels, actions, null);
        new Handler(Looper.getMainLooper()).postDelayed(new SerialPopupRunnable(this, popup), 500);
    }

    /**
     * Creates one manager per activity instance on first use; later calls return the same one.
     */
    public CallbackManager getCallbackManager() {
        if (callbackManager == null) {
            callbackManager = new CallbackManagerImpl();
        }
        return callbackManager;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleLoginEvent(LoginEvent loginEvent) {

        Logger.getInstance().log(TAG, "handleLoginEvent()");
        // Each login reruns checkActivation, where serialPopupShown keeps the "available" popup
        // from repeating.
        checkActivation();
    }

    public void showMainFragment() {
        addFragment(new InfoFragment());
    }

    public void showWelcome() {
        WelcomeFragment welcomeFragment = new WelcomeFragment();
        Bundle bundle = new Bundle();
        welcomeFragment.setArguments(bundle);
        // Set as the root fragment through the base activity, with an empty arguments bundle.
        setRootFragment(welcomeFragment);
    }

    /**
     * Immersive sticky mode: both bars hidden, content laid out as if they were absent, and a
     * swipe shows the bars only briefly.
     */
    public void hideSystemUi() {
        final View decorView = getWindow().getDecorView();
        // Hide both the navigation bar and the status bar.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        decorView.setSystemUiVisibility(uiOptions);

    }

    @Override
    protected int getRootLayoutId() {
        // Root layout reported to the base activity; onCreate separately calls setContentView with
        // activity_main.
        return R.layout.keyboard_provider_window;
    }

    @Override
    protected int getFragmentContainerId() {
        return R.id.fragmentHolder;
    }

    /**
     * Used for expired tokens: an open login popup refreshes in place, otherwise the welcome
     * screen is set as root.
     */
    public void relogin() {
        Fragment loginPopup = getSupportFragmentManager().findFragmentByTag("loginpopup");
        if (loginPopup != null) {
            LoginPopupFragment fragment = (LoginPopupFragment) loginPopup;
            fragment.refreshLogin();
        } else {
            showWelcome();
        }
    }

    /**
     * Shows at most one login popup, found by the "loginpopup" tag; executePendingTransactions
     * commits the show at once, so a call right after finds the tag and adds no second popup.
     */
    public void showLoginPopup() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment loginPopup = getSupportFragmentManager().findFragmentByTag("loginpopup");
        if (loginPopup == null) {
            LoginPopupFragment fragment = LoginPopupFragment.newInstance();
            fragment.show(fm, "loginpopup");
            getSupportFragmentManager().executePendingTransactions();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.getInstance().log(TAG, "onActivityResult() requestCode: " + requestCode + " resultCode: " + resultCode + " data: " + data);
        super.onActivityResult(requestCode, resultCode, data);
        // Results go to the base class first and then to the callback manager, so login results
        // reach its registered callbacks.
        getCallbackManager().onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed(View view) {
        // Click handler for layouts; it only calls the standard back handling.
        onBackPressed();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBookSyncError(BookSyncErrorEvent event) {
        // Shown as a toast through notifyUser.
        notifyUser(App.instance.getCore().getString("ERR_BOOK_DOWNLOAD"), "");
    }

    /**
     * The view's category tag must hold an integer string; a non-number throws
     * NumberFormatException out of the click handler.
     */
    public void onCatSearch(View view) {
        String tag = view.getTag(R.integer.tag_category).toString();
        int category = Integer.parseInt(tag);
        openSearchCategory(category, SearchParamType.SEARCH_CAT_ID);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectivityChanged(ConnectivityChangedEvent state) {
        // The static field is updated before ConnectivityEvent is posted, so subscribers of that
        // event read the new state.
        networkState = state.getConnectivityStatus();
        EventBus.getDefault().post(new ConnectivityEvent());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = new Bundle();
        b.putString("intent", getIntent() == null ? "null" : getIntent().toUri(0));
        Logger.getInstance().log(Log.ASSERT, "navigation.page", MainActivity.class.getSimpleName() + " - onCreate", b);
        ActivityTracker.getInstance().setActivity(this);
        setContentView(R.layout.activity_main);
        loadingText = findViewById(R.id.text_loading);

        // The sync bar starts hidden; onSyncStatusChanged shows it while a sync runs.
        syncLayout = findViewById(R.id.layout_sync);
        syncLayout.setVisibility(View.GONE);

        syncProgressText = findViewById(R.id.text_sync_progress);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchableInfo info = searchManager.getSearchableInfo(getComponentName());
        Logger.getInstance().log("SEARCH", "searcfinfo main: " + info + " - " + getComponentName());
        // Handles the launch intent; later intents arrive through onNewIntent.
        handleSearchIntent(getIntent());


        FirebaseMessaging.getInstance().subscribeToTopic("topics-global");
        FirebaseMessaging.getInstance().subscribeToTopic("topics-android");

        // The started flag lives on the application, so start runs only on the first creation of
        // this activity, not on recreation.
        if (!App.instance.isStarted()) {
            App.instance.setStarted(true);
            App.instance.start();
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (savedInstanceState == null) {
            // Only on a fresh creation; runOnUiThread called on the main thread runs the check at
            // once, so polling starts inside onCreate.
            runOnUiThread(new InitialLoadRunnable(this));
        }
        // The same version check runs again at each sync end in onSyncStatusChanged;
        // showForceUpdate skips it when the popup is already up.
        if (App.instance.getVersionChecker().isOutdated(App.instance.getCore(), "2.5.0-beta.4")) {
            showForceUpdate();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.getInstance().log(Log.ASSERT, "navigation.page", MainActivity.class.getSimpleName() + " - onDestroy", null);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onExpiredTokenError(ExpiredTokenEvent event) {
        // An expired token keeps an open login popup and refreshes it, while an invalid one below
        // goes straight to the welcome screen.
        relogin();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInvalidTokenError(InvalidTokenEvent event) {
        showWelcome();
    }

    /**
     * Makes every SearchFragment present show its search field; an exception is printed and the
     * loop moves on to the next fragment.
     */
    public void onMenuPressSearch(View view) {
        FragmentManager fm = getSupportFragmentManager();
        for (Fragment fr : fm.getFragments()) {
            if (fr != null && fr instanceof SearchFragment) {
                try {
                    SearchFragment frag = (SearchFragment) fr;
                    frag.setSearchVisible(true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public void onMenuPressSettings(View view) {
        // Opens settings at index 0 for the pager, menu and login pager.
        openSettings(0, 0, 0);
    }

    public void onMenuPressWelcome(View view) {
        // The welcome menu button acts as back.
        onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent keeps getIntent current, and checkReady reads the deep-link data from it.
        super.onNewIntent(intent);
        Logger.getInstance().log(TAG, "onNewIntent:" + intent);
        handleSearchIntent(intent);
        setIntent(intent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotificationReceived(NotificationEvent event) {
        ArrayList<String> labels = new ArrayList<>();
        labels.add("BTN_OK");
        try {
            final AlertDialogFragment popup = AlertDialogFragment.newInstance(event.title, event.message, labels, null, null);
            popup.show(getSupportFragmentManager(), "popup");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.getInstance().log(Log.ASSERT, "navigation.page", MainActivity.class.getSimpleName() + " - onPause", null);

        // Stops the loading animation on pause; onResume restarts it only while the core is not
        // ready.
        ImageView loadingImageView = findViewById(R.id.loading_animation);
        if (loadingImageView != null) {
            Drawable d = loadingImageView.getDrawable();
            if (d != null) {
                if (d instanceof AnimatedVectorDrawableCompat) {
                    ((AnimatedVectorDrawableCompat) d).stop();
                } else if (d instanceof AnimatedVectorDrawable) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ((AnimatedVectorDrawable) d).stop();
                    }
                }
            }

        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Logger.getInstance().log(Log.ASSERT, "navigation.page", MainActivity.class.getSimpleName() + " - onRestart", null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.getInstance().log(Log.ASSERT, "navigation.page", MainActivity.class.getSimpleName() + " - onResume", null);
        // Bars are hidden again on each resume, since other screens or dialogs may have shown
        // them.
        hideSystemUi();
        setUiVisibilityListener();
        if (!App.instance.getCore().isReady()) {
            ImageView loadingImageView = findViewById(R.id.loading_animation);
            if (loadingImageView != null) {
                Drawable d = loadingImageView.getDrawable();
                if (d != null) {
                    if (d instanceof AnimatedVectorDrawableCompat) {
                        ((AnimatedVectorDrawableCompat) d).start();
                    } else if (d instanceof AnimatedVectorDrawable) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            ((AnimatedVectorDrawable) d).start();
                        }
                    }
                }

            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.getInstance().log(Log.ASSERT, "navigation.page", MainActivity.class.getSimpleName() + " - onStart", null);
        // Applies the current sync state before registering, so the bar is correct even if events
        // were posted while the activity was stopped.
        onSyncStatusChanged(new SyncStatusEvent(App.instance.isSyncing(), App.instance.getSyncProgress()));
        // Registered only from onStart to onStop, so events posted while stopped are not delivered
        // here.
        App.instance.getEventRegistry().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.getInstance().log(Log.ASSERT, "navigation.page", MainActivity.class.getSimpleName() + " - onStop", null);
        App.instance.getEventRegistry().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncPopupNeeded(SyncPopupEvent syncPopupEvent) {
        try {
            final AlertDialogFragment popup;
            ArrayList<String> labels = new ArrayList<>();
            ArrayList<PopupFragment.OnButtonClickListener> actions = new ArrayList<PopupFragment.OnButtonClickListener>();

            // Actions and labels are added in matching order: OK starts a sync, Cancel only closes
            // the popup.
            actions.add(new SyncPopupOkListener(this));
            actions.add(new SyncPopupCancelListener(this));
            labels.add("BTN_OK");
            labels.add("BTN_CANCEL");
            String title = App.instance.getCore().getString("SYNCHRONIZE_POPUP_TITLE");
            String text = App.instance.getCore().getString("SYNCHRONIZE_POPUP_TEXT");


            popup = AlertDialogFragment.newInstance(title, text, labels, actions, null);
            popup.show(getSupportFragmentManager(), "popup");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * MAIN_ORDERED queues delivery on the main thread instead of running inside the poster's call.
     * It is also called directly from onStart with the current state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onSyncStatusChanged(SyncStatusEvent status) {

        // Checked on each status with syncing false until one popup has been shown.
        if (!status.syncing && !popupShown) {
            final int bonusDay = SubscriptionHelper.getIntValue(App.instance.getCore(),
                    "subscription_bonus_day");
            final int reminderDay = SubscriptionHelper.getIntValue(App.instance.getCore(),
                    "subscription_reminder_day");
            if (App.instance.getCore().isSubscriber()) {
                String title = null;
                String desc = null;
                if (App.instance.getCore().isSubscriptionExpired() && !App.instance.getCore().isSubscriptionActive() && App.instance.getCore().isDayOffsetPassed(10)) {
                    // For example bonusDay 14 and getDayOffset(14) returning 10 put "4" in place
                    // of "#" in the text.
                    int daysLeft = bonusDay - App.instance.getCore().getDayOffset(bonusDay);
                    title = App.instance.getCore().getString("SUBSCRIPTION_EXPIRED_TITLE");
                    desc = App.instance.getCore().getString("SUBSCRIPTION_EXPIRED_DESC").replace("#", daysLeft + "");
                } else if (!App.instance.getCore().isSubscriptionExpired() && App.instance.getCore().isSubscriptionActive() && !App.instance.getCore().isDayOffsetPassed(-reminderDay)) {
                    // Here the day count is the offset itself, e.g. getDayOffset(-7) returning 3
                    // shows "3".
                    int daysLeft = App.instance.getCore().getDayOffset(-reminderDay);
                    title = App.instance.getCore().getString("SUBSCRIPTION_ABOUT_TO_EXPIRE_TITLE");
                    desc = App.instance.getCore().getString("SUBSCRIPTION_ABOUT_TO_EXPIRE_DESC").replace("#", daysLeft + "");
                }


                if (desc != null) {
                    popupShown = true;

                    ArrayList<String> labels = new ArrayList<>();
                    labels.add("BTN_OK");
                    ArrayList<PopupFragment.OnButtonClickListener> actions = new ArrayList<>();
                    actions.add(new SubscriptionPopupListener(this));
                    final AlertDialogFragment popup = AlertDialogFragment.newInstance(title, desc, labels, actions, null);
                    popup.show(getSupportFragmentManager(), "popup");
                }
            }
        }

        // With one fragment or none, the sync bar, the activation check and the version check
        // below are all skipped.
        if (getSupportFragmentManager().getFragments().size() <= 1) return;
        try {
            if (status.syncing) {
                // A running fade is cancelled before alpha and visibility are reset, so a new sync
                // shows the bar at full opacity.
                if (syncLayout.getAnimation() != null) syncLayout.getAnimation().cancel();
                syncLayout.setAlpha(1);
                syncLayout.setVisibility(View.VISIBLE);
                // For example progress 0.456 gives Math.round(45.6) = 46 and shows "46%".
                syncProgressText.setText(Math.round(status.progress * 100.0) + "%");
            } else {
                // One-second fade from opaque to clear; SyncAnimationListener sets GONE when it
                // ends.
                Animation a = new AlphaAnimation(1, 0);
                a.setDuration(1000);
                a.setAnimationListener(new SyncAnimationListener(this));
                syncLayout.startAnimation(a);
                // Each finished sync checks activation again.
                checkActivation();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (!status.syncing) {
            if (App.instance.getVersionChecker().isOutdated(App.instance.getCore(), "2.5.0-beta.4")) {
                showForceUpdate();
            }
        }

    }

    /**
     * Flips the selected state of the tapped button; the view must be an ImageButton or the cast
     * throws.
     */
    public void onTogglePressed(View view) {
        final ImageButton iButton = (ImageButton) view;
        iButton.setSelected(!iButton.isSelected());
    }

    /**
     * The three indexes go to SettingsFragment as arguments under their keys.
     */
    public void openSettings(int settingsPagerIndex, int settingsMenuIndex,
                             final int loginPagerIndex) {
        SettingsFragment settingsFragment = new SettingsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("ARG_SETTING_PAGER_INDEX",
                settingsPagerIndex);
        bundle.putInt("ARG_SETTING_MENU_INDEX", settingsMenuIndex);
        bundle.putInt("ARG_LOGIN_PAGER_INDEX", loginPagerIndex);
        settingsFragment.setArguments(bundle);
        addFragment(settingsFragment);
    }

    /**
     * Builds a custom toast with the text as title and, when img is non-empty, an icon that Glide
     * loads from the resolved image URL; with no image the icon is hidden.
     */
    private void showNotification(String text, String img) {
        Logger.getInstance().log(TAG, "showNotification: " + text);
        LayoutInflater inflater = getLayoutInflater();
        final View layout = inflater.inflate(R.layout.toast_layout,
                findViewById(R.id.notification));
        if (layout != null) {
            ImageView icon = layout.findViewById(R.id.notification_icon);
            TextView title = layout.findViewById(R.id.notification_title);
            if (img != null && img.length() > 0) {
                icon.setVisibility(View.VISIBLE);
                Glide.with(this)
                        .load(App.instance.getImageUrls().resolve(img)).into(icon);
            } else {
                icon.setVisibility(View.GONE);
            }

            title.setText(text);
            final Toast toast = new Toast(this);
            toast.setView(layout);
            toast.show();
        } else {
            Logger.getInstance().log(TAG, "showNotification: notification is null ");
        }
    }

    /**
     * Only logs the query of ACTION_SEARCH intents; other actions do nothing.
     */
    private void handleSearchIntent(Intent intent) {

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            Logger.getInstance().log(TAG, "search query: " + query);
        }
    }

    /**
     * s is a string key that ErrorToastRunnable resolves through the core on the UI thread; icon
     * may be empty for no image.
     */
    public void notifyUser(final String s, final String icon) {
        try {
            runOnUiThread(new ErrorToastRunnable(this, s, icon));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Existing SearchFragments are removed first so only the new one stays in the stack. The
     * search field starts visible only for SEARCH_CAT_ID with a non-zero id, so category 0 opens
     * with it hidden.
     */
    public void openSearchCategory(int categoryId, SearchParamType paramType) {
        removeFragments(findFragments(SearchFragment.class), false);
        SearchFragment searchFragment = new SearchFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("ARG_SEARCH_CATEGORY_ID", categoryId);
        bundle.putSerializable("param_type", paramType);
        if (paramType == SearchParamType.SEARCH_CAT_ID && categoryId != 0) {
            bundle.putBoolean("ARG_SEARCH_VISIBILE", true);
        }
        searchFragment.setArguments(bundle);
        addFragment(searchFragment);
    }

    /**
     * open sets both the visible and the explicit-search flag; the parameter type is always
     * SEARCH_CAT_ID here.
     */
    public void openSearch(boolean open) {
        // Close other searches in the queue
        removeFragments(findFragments(SearchFragment.class), false);

        SearchFragment searchFragment = new SearchFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("ARG_SEARCH_VISIBILE", open);
        bundle.putBoolean("explicit_search", open);
        bundle.putSerializable("param_type", SearchParamType.SEARCH_CAT_ID);
        searchFragment.setArguments(bundle);
        addFragment(searchFragment);
    }

    /**
     * Retry button of checkReady's error popup: dismiss, clear the error, restart sync, then poll
     * again.
     */
    static class RetryListener implements PopupFragment.OnButtonClickListener {
        private final MainActivity activity;

        RetryListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(PopupFragment popup) {
            popup.dismiss();
            App.instance.getSyncState().setError("");
            App.instance.sync();
            activity.checkReady();
        }
    }

    /**
     * Posted by checkReady to run the readiness check again after 500 ms.
     */
    static class RetryDelayRunnable implements Runnable {
        private final MainActivity activity;

        RetryDelayRunnable(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.checkReady();
        }
    }

    /**
     * Behaves the same as RetryDelayRunnable; onCreate runs it for the first readiness check.
     */
    static class InitialLoadRunnable extends RetryDelayRunnable {
        InitialLoadRunnable(MainActivity activity) {
            super(activity);
        }
    }

    /** Opens the book that a deep link names. */
    static class BookLinkListener implements DeepLinkSession.Listener {
        private final MainActivity activity;

        BookLinkListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onBookLink(int bookId) {
            Core.Book book = App.instance.getCore().getBook(bookId);
            // An id the core does not know is ignored.
            if (book != null) {
                activity.openBookWithColor(bookId, book.color);
            }
        }
    }

    /** Opens the app's store page. */
    static class DownloadClickListener implements PopupFragment.OnButtonClickListener {
        private final MainActivity activity;

        DownloadClickListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(PopupFragment popup) {
            // Opens the market: URI for this app's package name; the popup is not dismissed, so it
            // stays after returning.
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + activity.getPackageName())));
        }
    }

    /** Shows the popup under its tag. */
    static class ShowPopupRunnable implements Runnable {
        private final MainActivity activity;
        private final DialogFragment popup;
        private final String tag;

        ShowPopupRunnable(MainActivity activity, DialogFragment popup, String tag) {
            this.activity = activity;
            this.popup = popup;
            this.tag = tag;
        }

        @Override
        public void run() {
            popup.show(activity.getSupportFragmentManager(), tag);
        }
    }

    /**
     * Uses the tag that showForceUpdate looks up to avoid a second popup.
     */
    static class ForceUpdateRunnable extends ShowPopupRunnable {
        ForceUpdateRunnable(MainActivity activity, DialogFragment popup) {
            super(activity, popup, "popup_version_constraint");
        }
    }

    /**
     * Uses the "popup" tag shared with the other alerts.
     */
    static class SerialPopupRunnable extends ShowPopupRunnable {
        SerialPopupRunnable(MainActivity activity, DialogFragment popup) {
            super(activity, popup, "popup");
        }
    }

    /** Hides the system bars again when they show. */
    static class SystemUiListener implements View.OnSystemUiVisibilityChangeListener {
        private final MainActivity activity;

        SystemUiListener(MainActivity activity, View decorView) {
            this.activity = activity;
        }

        @Override
        public void onSystemUiVisibilityChange(int visibility) {
            // A cleared fullscreen flag means the status bar is showing again, so immersive mode
            // is re-applied.
            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                activity.hideSystemUi();
            }
        }
    }

    /** Closes the popup. */
    static class ClosePopupListener implements PopupFragment.OnButtonClickListener {
        /**
         * Protected so subclasses can call back into the activity after dismissing.
         */
        protected final MainActivity activity;

        ClosePopupListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(PopupFragment popup) {
            popup.dismiss();
        }
    }

    /**
     * Only dismisses the popup.
     */
    static class SerialOkListener extends ClosePopupListener {
        SerialOkListener(MainActivity activity) {
            super(activity);
        }
    }

    /**
     * Only dismisses the popup.
     */
    static class SerialCancelListener extends ClosePopupListener {
        SerialCancelListener(MainActivity activity) {
            super(activity);
        }
    }

    /**
     * Only dismisses the popup; no sync is started.
     */
    static class SyncPopupCancelListener extends ClosePopupListener {
        SyncPopupCancelListener(MainActivity activity) {
            super(activity);
        }
    }

    /**
     * Only dismisses the subscription popup.
     */
    static class SubscriptionPopupListener extends ClosePopupListener {
        SubscriptionPopupListener(MainActivity activity) {
            super(activity);
        }
    }

    /**
     * Dismisses first, then opens the login popup.
     */
    static class SerialLoginListener extends ClosePopupListener {
        SerialLoginListener(MainActivity activity) {
            super(activity);
        }

        @Override
        public void onClick(PopupFragment popup) {
            super.onClick(popup);
            activity.showLoginPopup();
        }
    }

    /**
     * Dismisses first, then restarts the sync.
     */
    static class SyncPopupOkListener extends ClosePopupListener {
        SyncPopupOkListener(MainActivity activity) {
            super(activity);
        }

        @Override
        public void onClick(PopupFragment popup) {
            super.onClick(popup);
            App.instance.sync();
        }
    }

    /** Hides the sync bar when its fade ends. */
    static class SyncAnimationListener implements Animation.AnimationListener {
        private final MainActivity activity;

        SyncAnimationListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Runs after the one-second fade from onSyncStatusChanged, leaving the bar hidden.
            activity.syncLayout.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /** Shows the toast with the key's text and the icon. */
    static class ErrorToastRunnable implements Runnable {
        private final MainActivity activity;
        private final String key;
        private final String icon;

        ErrorToastRunnable(MainActivity activity, String key, String icon) {
            this.activity = activity;
            this.key = key;
            this.icon = icon;
        }

        @Override
        public void run() {
            // The key is resolved when the runnable runs on the UI thread, not when notifyUser is
            // called.
            activity.showNotification(App.instance.getCore().getString(key), icon);
        }
    }
}
