/*
 * Parsed JSON is published through volatile fields, so a worker thread can run load while other
 * threads read the strings, books, progress and ready flag. load swaps in the strings first and
 * the book list last, and reports progress through a callback between steps. Login and user id
 * live in the default shared preferences, written by signIn. Every subscription query asks
 * AccountServer again with the stored login, and nothing from it is cached here.
 */
package hu.renvilio.bookrcore2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import server.AccountServer;

/**
 * The core's database: the strings table and the books, loaded from {@link #databaseAsset}. The
 * signed-in user is kept in the preferences; user, serial and subscription come from the account server.
 */
public class Core {
    public static final String PREF_WIFI_ONLY = "wifi_only";
    /**
     * One day in milliseconds as a long, so days * DAY in getDayOffset is computed in long
     * arithmetic.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    /** The asset that App.sync() loads the core from. */
    public static String databaseAsset = "core.json";

    public static final class Book {
        public final int id;
        public final String title;
        public final int color;
        public final int category;
        public final int pages;

        /**
         * A missing key or wrong type throws JSONException; a colour string Color.parseColor
         * cannot read throws IllegalArgumentException instead.
         */
        Book(JSONObject book) throws JSONException {
            id = book.getInt("id");
            title = book.getString("title");
            color = Color.parseColor(book.getString("color"));
            category = book.getInt("category");
            pages = book.getInt("pages");
        }
    }

    private final SharedPreferences preferences;
    /**
     * Replaced as a whole and never mutated after publishing, so readers see either the old map or
     * the new one.
     */
    private volatile Map<String, String> strings = Collections.emptyMap();
    private volatile List<Book> books = Collections.emptyList();
    private volatile float loadProgress;
    private volatile boolean ready;

    public Core(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Loads the strings table, then the books one by one; onProgress runs after each step. The core is
     * ready once a load has succeeded.
     */
    public void load(InputStream in, Runnable onProgress) throws JSONException {
        // Reset here, so a second load reports from zero again.
        loadProgress = 0;
        // The \A delimiter makes next() return the whole stream as one token; an empty stream
        // throws NoSuchElementException.
        JSONObject database = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        JSONObject table = database.getJSONObject("strings");
        JSONArray list = database.getJSONArray("books");
        Map<String, String> loaded = new HashMap<>();
        for (Iterator<String> keys = table.keys(); keys.hasNext(); ) {
            String key = keys.next();
            loaded.put(key, table.getString(key));
        }
        // Strings go live before any book parses. A failure in the list then leaves the new table
        // beside the previous books, with ready unchanged.
        strings = loaded;
        // Progress counts the strings step plus one per book: with 3 books it reports 0.25 here,
        // then 0.5, 0.75 and 1.0 after each book.
        loadProgress = 1f / (list.length() + 1);
        onProgress.run();
        List<Book> loadedBooks = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            loadedBooks.add(new Book(list.getJSONObject(i)));
            loadProgress = (i + 2f) / (list.length() + 1);
            onProgress.run();
        }
        books = Collections.unmodifiableList(loadedBooks);
        ready = true;
    }

    public boolean isReady() {
        return ready;
    }

    public float getLoadProgress() {
        return loadProgress;
    }

    /** The text of the key, or the key itself when the table lacks it. */
    public String getString(String key) {
        String text = strings.get(key);
        return text == null ? key : text;
    }

    public List<Book> getBooks() {
        return books;
    }

    /**
     * Linear scan; null when no book has the id, including before the first load.
     */
    public Book getBook(int id) {
        for (Book book : books) {
            if (book.id == id) {
                return book;
            }
        }
        return null;
    }

    private String login() {
        return preferences.getString("login", "");
    }

    /** The signed-in user; its login is "" when signed out. */
    public User getUser() {
        // Signed out gives login "" and id 0. Status is subscriber whenever AccountServer returns
        // any subscription, whatever its end or active flag.
        return new User(login(), preferences.getInt("user_id", 0), isSubscriber() ? "subscriber" : "free");
    }

    public boolean isLoggedIn() {
        return !login().isEmpty();
    }

    /** Signs in through the account server; false when it refuses. */
    public boolean signIn(String login, String password) {
        // A negative id means refusal; 0 and up are stored with the login.
        int id = AccountServer.signIn(login, password);
        if (id < 0) {
            return false;
        }
        preferences.edit().putString("login", login).putInt("user_id", id).apply();
        return true;
    }

    public String getSerial() {
        return AccountServer.activateSerial(login());
    }

    private AccountServer.Subscription subscription() {
        return AccountServer.getSubscription(login());
    }

    public boolean isSubscriber() {
        return subscription() != null;
    }

    public boolean isSubscriptionExpired() {
        AccountServer.Subscription subscription = subscription();
        return subscription != null && subscription.endMillis < System.currentTimeMillis();
    }

    public boolean isSubscriptionActive() {
        AccountServer.Subscription subscription = subscription();
        return subscription != null && subscription.active;
    }

    /** Whole days from today to the given number of days after the subscription's end. */
    public int getDayOffset(int days) {
        AccountServer.Subscription subscription = subscription();
        // No subscription reads as offset 0, so isDayOffsetPassed stays false.
        if (subscription == null) {
            return 0;
        }
        // Example: an end 1.5 days from now gives floor(1.5) = 1 for days 0; days -2 gives
        // floor(-0.5) = -1, so isDayOffsetPassed is true.
        return (int) Math.floor((subscription.endMillis + days * DAY - System.currentTimeMillis()) / (double) DAY);
    }

    /** True once that day is behind. */
    public boolean isDayOffsetPassed(int days) {
        return getDayOffset(days) < 0;
    }

    public boolean isWifiOnly(boolean defaultValue) {
        return preferences.getBoolean(PREF_WIFI_ONLY, defaultValue);
    }
}
