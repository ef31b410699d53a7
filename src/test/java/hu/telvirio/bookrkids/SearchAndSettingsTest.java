/*
 * Robolectric tests of the search and settings screens, each starting from a signed-in activity on
 * the welcome screen. Search is reached either through a category, which pre-filters it, or
 * through the Search entry, where typed text filters titles. Settings are toggled, saved when the
 * screen is left, and read back through MainActivity's network check, App's settings and a
 * reopened settings screen.
 */
package hu.telvirio.bookrkids;

import static hu.telvirio.bookrkids.AppRule.*;
import static org.junit.Assert.*;

import android.view.KeyEvent;
import android.view.View;

import com.cyroto.edu.R;

import java.util.Collections;

import hu.telvirio.bookrkids.controls.EditTextBackEvent;
import hu.telvirio.bookrkids.fragments.BookDetailFragment;
import hu.telvirio.bookrkids.fragments.SearchFragment;
import hu.telvirio.bookrkids.fragments.SettingsFragment;
import hu.telvirio.bookrkids.fragments.WelcomeFragment;
import network.ConnectivityStatus;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchAndSettingsTest {
    @Rule
    public AppRule app = new AppRule();

    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // Signing in before start means the welcome screen lists the account's categories and
        // books.
        App.instance.getCore().signIn("searcher", "secret");
        activity = app.start();
        waitForCore();
    }

    @Test
    public void aCategoryListsItsBooks() {
        // A category opens the search screen already filtered, so only that category's title is
        // listed.
        click(screen(activity, WelcomeFragment.class), "Night sky");
        View search = screen(activity, SearchFragment.class);
        assertEquals(Collections.singletonList("Stars at Night"), texts(search.findViewById(R.id.search_results)));
        click(search, "Stars at Night");
        assertTrue(texts(screen(activity, BookDetailFragment.class)).contains("Stars at Night"));
    }

    @Test
    public void typedTextFindsTitlesAndTheBackKeyHidesTheField() {
        click(screen(activity, WelcomeFragment.class), "Search");
        View search = screen(activity, SearchFragment.class);
        EditTextBackEvent field = search.findViewById(R.id.search_field);
        assertEquals(View.VISIBLE, field.getVisibility());
        // Empty text lists all three books; matching ignores case, so "BEAR" finds "The Brave
        // Bear", and "zebra" leaves the list empty.
        assertEquals(3, texts(search.findViewById(R.id.search_results)).size());
        field.setText("BEAR");
        assertEquals(Collections.singletonList("The Brave Bear"), texts(search.findViewById(R.id.search_results)));
        field.setText("zebra");
        assertEquals(Collections.emptyList(), texts(search.findViewById(R.id.search_results)));

        // The back key reaches EditTextBackEvent before the keyboard handles it and hides the
        // field; Search shows it again.
        field.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, field.getVisibility());
        click(search, "Search");
        assertEquals(View.VISIBLE, field.getVisibility());
    }

    @Test
    public void settingsAreSavedAndShownAgain() {
        click(screen(activity, WelcomeFragment.class), "Settings");
        View settings = screen(activity, SettingsFragment.class);
        assertFalse(settings.findViewById(R.id.settings_wifi_only).isSelected());
        assertTrue(settings.findViewById(R.id.settings_hardware_layer).isSelected());
        // Each click flips the selected state; the values are saved when back leaves the screen.
        settings.findViewById(R.id.settings_wifi_only).performClick();
        settings.findViewById(R.id.settings_hardware_layer).performClick();
        activity.onBackPressed();
        idle(0);
        // With wifi-only now on, a mobile connection must not count as usable.
        MainActivity.networkState = ConnectivityStatus.MOBILE_CONNECTED;
        assertFalse(MainActivity.isNetworkUsable());
        assertFalse(App.instance.getSettings().isHardwareLayerEnabled());

        // A null view is accepted here; the reopened screen must show the saved, flipped values.
        activity.onMenuPressSettings(null);
        idle(0);
        settings = screen(activity, SettingsFragment.class);
        assertTrue(settings.findViewById(R.id.settings_wifi_only).isSelected());
        assertFalse(settings.findViewById(R.id.settings_hardware_layer).isSelected());
    }
}
