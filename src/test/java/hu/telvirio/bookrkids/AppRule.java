/*
 * Provides a JUnit rule whose helpers work on the real view tree of a Robolectric-built
 * MainActivity. start keeps the controller so that after can pause, stop and destroy it; texts and
 * click walk the views depth first; the popup helpers find dialog fragments by tag and read their
 * own windows. after also clears FirebaseApp instances and puts back MainActivity.networkState and
 * Core.databaseAsset, the static values that tests change, so the next test begins like a fresh
 * launch.
 */
package hu.telvirio.bookrkids;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.cyroto.edu.R;
import com.google.firebase.FirebaseApp;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import hu.renvilio.bookrcore2.Core;
import network.ConnectivityStatus;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Starts MainActivity as the launcher does, reads its screens, and resets the static state after each test. */
public class AppRule extends ExternalResource {
    public ActivityController<MainActivity> controller;

    public MainActivity start(Intent intent) {
        // setup takes the activity through create, start and resume, so its views exist when start
        // returns.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    public MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Waits for the core's sync to end, then lets the next ready check run. */
    public static void waitForCore() throws InterruptedException {
        // Polls the real sync for at most 2000 rounds of 5 ms, about 10 s, then gives the main
        // looper 600 ms of looper time for work the activity posted after the sync ended.
        for (int i = 0; i < 2000 && App.instance.isSyncing(); i++) {
            Thread.sleep(5);
        }
        idle(600);
    }

    public static void idle(long millis) {
        // idleFor advances the looper's clock, so messages delayed within the span run without any
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static View screen(MainActivity activity, Class<? extends Fragment> type) {
        // Takes the first fragment of the type; an empty list throws IndexOutOfBoundsException,
        // and requireView throws if the fragment has no view.
        return activity.findFragments(type).get(0).requireView();
    }

    public static DialogFragment popup(MainActivity activity, String tag) {
        // Returns null when no fragment has the tag, which tests use to see that a popup is gone.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    public static View popupView(MainActivity activity, String tag) {
        return popup(activity, tag).requireDialog().getWindow().getDecorView();
    }

    public static String toast() {
        // Expects a toast with a custom view holding notification_title; getLatestToast gives null
        // if no toast was shown.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.notification_title)).getText().toString();
    }

    public static String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        // Empty text when the tag has no logs, otherwise the message of the newest entry.
        return logs.isEmpty() ? "" : logs.get(logs.size() - 1).msg;
    }

    /** The texts of the shown text views, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // isShown also checks every ancestor, so text inside hidden containers and empty texts are
        // left out; a view's own text comes before its children's.
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        // The loop condition checks the type on every round, so a view that is not a group adds
        // nothing more.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** Clicks the shown view with that text. */
    public static void click(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            // The error lists the visible texts, so a failure shows what was on screen.
            throw new AssertionError("no " + text + " in " + texts(root));
        }
        view.performClick();
        // Idling after the click runs whatever the click posted, such as fragment transactions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        // Matches the whole text exactly, and the first match in depth-first order wins.
        if (view.isShown() && view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    protected void after() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Clearing Firebase's instances lets the next test's application initialize it again.
        FirebaseApp.clearInstancesForTest();
        MainActivity.networkState = ConnectivityStatus.UNKNOWN;
        Core.databaseAsset = "core.json";
    }
}
