/*
 * Builds a book list from two fragment arguments: ARG_SEARCH_VISIBILE decides whether the search
 * field is shown and focused, and ARG_SEARCH_CATEGORY_ID limits which books qualify. The fragment
 * listens to its own field, so each text change rebuilds the list through showResults, while the
 * field's back key only hides the field. Result rows come from WelcomeFragment.bookView, so a
 * tapped result opens its book exactly as on the welcome screen.
 */
package hu.telvirio.bookrkids.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.cyroto.edu.R;

import java.util.Locale;

import hu.renvilio.bookrcore2.Core;
import hu.telvirio.bookrkids.App;
import hu.telvirio.bookrkids.MainActivity;
import hu.telvirio.bookrkids.controls.BackKeyListener;
import hu.telvirio.bookrkids.controls.EditTextBackEvent;

/**
 * The books of a category (ARG_SEARCH_CATEGORY_ID, 0 for all) whose title holds the typed text.
 */
public class SearchFragment extends Fragment implements BackKeyListener, TextWatcher {
    public enum SearchParamType {
        SEARCH_CAT_ID
    }

    private EditTextBackEvent field;
    private ViewGroup results;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        field = view.findViewById(R.id.search_field);
        results = view.findViewById(R.id.search_results);
        field.setListener(this);
        field.addTextChangedListener(this);
        // requireArguments throws if the fragment has no argument bundle; a key missing from the
        // bundle reads as false here and as 0 for the category.
        setSearchVisible(requireArguments().getBoolean("ARG_SEARCH_VISIBILE"));
        showResults();
        return view;
    }

    public void setSearchVisible(boolean visible) {
        field.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            field.requestFocus();
        }
    }

    private void showResults() {
        int category = requireArguments().getInt("ARG_SEARCH_CATEGORY_ID");
        // Lowercasing both sides with Locale.ROOT makes the match ignore case and the device
        // language; empty text matches every title, because every string contains the empty
        // string.
        String text = field.getText().toString().toLowerCase(Locale.ROOT);
        // The list is emptied and rebuilt on every change, so no earlier result stays behind; for
        // example, category 0 with the text "fox" keeps each book whose title contains fox in any
        // case.
        results.removeAllViews();
        for (Core.Book book : App.instance.getCore().getBooks()) {
            if ((category == 0 || book.category == category) && book.title.toLowerCase(Locale.ROOT).contains(text)) {
                results.addView(WelcomeFragment.bookView((MainActivity) requireActivity(), book));
            }
        }
    }

    @Override
    public void onBackKey(EditTextBackEvent view, String text) {
        // Only the field is hidden; its text stays, so the list keeps the filter it already shows.
        setSearchVisible(false);
    }

    @Override
    public void afterTextChanged(Editable text) {
        showResults();
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
    }
}
