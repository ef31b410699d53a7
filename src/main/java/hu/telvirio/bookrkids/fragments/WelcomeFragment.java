/*
 * Fills two containers of the welcome layout in one pass over the core's books: each book becomes
 * a bookView row, and its category number goes into a sorted set. The set gives one button per
 * category, in ascending number order, however many books share that category. Category buttons
 * carry their number as a tag and pass clicks to the activity's onCatSearch, and the search button
 * opens a search with the field shown. bookView is package-visible so that SearchFragment builds
 * its result rows the same way.
 */
package hu.telvirio.bookrkids.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cyroto.edu.R;

import java.util.TreeSet;

import hu.renvilio.bookrcore2.Core;
import hu.telvirio.bookrkids.App;
import hu.telvirio.bookrkids.MainActivity;
import hu.telvirio.bookrkids.controls.TranslatedTextView;

/**
 * The core's books and their categories, with the search and settings buttons.
 */
public class WelcomeFragment extends Fragment {
    /** A book's title on its colour, opening the book. */
    static View bookView(MainActivity activity, Core.Book book) {
        TextView view = new TextView(activity);
        view.setText(book.title);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(book.color);
        // Padding is given in pixels, not dp, so it does not scale with screen density.
        view.setPadding(32, 32, 32, 32);
        view.setOnClickListener(v -> activity.openBookWithColor(book.id, book.color));
        return view;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainActivity activity = (MainActivity) requireActivity();
        View view = inflater.inflate(R.layout.fragment_welcome, container, false);
        ViewGroup books = view.findViewById(R.id.welcome_books);
        TreeSet<Integer> categories = new TreeSet<>();
        for (Core.Book book : App.instance.getCore().getBooks()) {
            books.addView(bookView(activity, book));
            categories.add(book.category);
        }
        ViewGroup categoryButtons = view.findViewById(R.id.welcome_categories);
        for (int category : categories) {
            TextView button = new TranslatedTextView(activity);
            // The text is a key such as CATEGORY_1 built from the number; MainActivityTest sees
            // names like Animals on screen, so TranslatedTextView shows the translated label.
            button.setText("CATEGORY_" + category);
            button.setPadding(24, 16, 24, 16);
            button.setTag(R.integer.tag_category, String.valueOf(category));
            button.setOnClickListener(activity::onCatSearch);
            categoryButtons.addView(button);
        }
        view.findViewById(R.id.welcome_search).setOnClickListener(v -> activity.openSearch(true));
        return view;
    }
}
