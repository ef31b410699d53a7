/*
 * Builds the detail from two arguments, ARG_BOOK_ID and ARG_BACKGROUND_COLOR_REFERENC, and from
 * the loaded core, where the book must exist. The read button hands the id to the host, which must
 * be a MainActivity.
 */
package hu.telvirio.bookrkids.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cyroto.edu.R;

import hu.telvirio.bookrkids.App;
import hu.telvirio.bookrkids.MainActivity;

/**
 * The book's title on its colour, with the read and back buttons.
 */
public class BookDetailFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int bookId = requireArguments().getInt("ARG_BOOK_ID");
        View view = inflater.inflate(R.layout.fragment_book_detail, container, false);
        // An absent colour argument reads as 0, a fully transparent background.
        view.setBackgroundColor(requireArguments().getInt("ARG_BACKGROUND_COLOR_REFERENC"));
        ((TextView) view.findViewById(R.id.detail_title)).setText(App.instance.getCore().getBook(bookId).title);
        view.findViewById(R.id.detail_read).setOnClickListener(v -> ((MainActivity) requireActivity()).openBookPage(bookId));
        return view;
    }
}
