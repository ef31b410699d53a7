/*
 * Looks up the book by ARG_BOOK_ID and shows one page item for each of book.pages in a horizontal
 * RecyclerView. Tabs and pager are linked both ways: selecting a tab scrolls the pager, and one
 * JsBridge shared by all pages lets a page's script select a tab. A page that fails to load posts
 * BookSyncErrorEvent on the app's event bus.
 */
package hu.telvirio.bookrkids.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cyroto.edu.R;
import com.google.android.material.tabs.TabLayout;

import hu.renvilio.bookrcore2.Core;
import hu.renvilio.bookrcore2.common.reading.JsBridge;
import hu.telvirio.bookrkids.App;
import hu.telvirio.bookrkids.controls.BookPageView;
import hu.telvirio.bookrkids.controls.PreCachingLayoutManager;
import hu.telvirio.bookrkids.controls.RecyclerTabLayout;
import hu.telvirio.bookrkids.events.BookSyncErrorEvent;

/**
 * The reader: the book's pages side by side, a tab per page; selecting a tab moves the pager there.
 */
public class BookFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Core.Book book = App.instance.getCore().getBook(requireArguments().getInt("ARG_BOOK_ID"));
        View view = inflater.inflate(R.layout.fragment_book, container, false);
        final RecyclerView pager = view.findViewById(R.id.book_pages);
        RecyclerTabLayout tabs = view.findViewById(R.id.book_tabs);
        // Built on the tabs, so a page script's bookrGotoPage(n) selects tab n and, through the
        // listener below, scrolls the pager.
        final JsBridge jsBridge = new JsBridge(tabs);
        pager.setLayoutManager(new PreCachingLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        pager.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass around
                // the inflated page view.
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_book_page, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((BookPageView) holder.itemView).loadPage(
                        "file:///android_asset/books/" + book.id + "/" + (position + 1) + ".html", jsBridge,
                        () -> App.instance.getEventRegistry().post(new BookSyncErrorEvent()));
            }

            @Override
            public int getItemCount() {
                return book.pages;
            }
        });
        tabs.bindRecyclerView(pager, 0);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Jumps without animation to the item at the tab's index.
                pager.scrollToPosition(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        return view;
    }
}
