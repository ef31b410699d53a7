/*
 * Inflates the info layout without attaching it and fills its version text view with the build's
 * version name; every other text on the screen comes from the layout itself.
 */
package hu.telvirio.bookrkids.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cyroto.edu.BuildConfig;
import com.cyroto.edu.R;

/**
 * The info text and the version name.
 */
public class InfoFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false for attachToRoot leaves adding the returned view to the container to the
        // fragment manager.
        View view = inflater.inflate(R.layout.fragment_info, container, false);
        ((TextView) view.findViewById(R.id.info_version)).setText(BuildConfig.VERSION_NAME);
        return view;
    }
}
