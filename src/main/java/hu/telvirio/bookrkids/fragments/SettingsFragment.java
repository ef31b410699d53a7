/*
 * Keeps each toggle's value only in its view's selected state while the screen is open.
 * onCreateView reads the values from the core and the app settings, and onPause writes them under
 * the keys that Core and Settings define, so those readers see a change only after the screen has
 * paused.
 */
package hu.telvirio.bookrkids.fragments;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.cyroto.edu.R;

import hu.renvilio.bookrcore2.Core;
import hu.renvilio.bookrcore2.Settings;
import hu.telvirio.bookrkids.App;

/**
 * The Wi-Fi-only and hardware-layer toggles, loaded from their preferences and saved when the screen pauses.
 */
public class SettingsFragment extends Fragment {
    private View wifiOnly;
    private View hardwareLayer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        wifiOnly = view.findViewById(R.id.settings_wifi_only);
        hardwareLayer = view.findViewById(R.id.settings_hardware_layer);
        wifiOnly.setSelected(App.instance.getCore().isWifiOnly(false));
        hardwareLayer.setSelected(App.instance.getSettings().isHardwareLayerEnabled());
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // apply updates the shared preferences in memory at once and writes to disk in the
        // background, so pausing does not wait on storage; MainActivityTest shows
        // MainActivity.isNetworkUsable reading PREF_WIFI_ONLY from these same default preferences.
        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
                .putBoolean(Core.PREF_WIFI_ONLY, wifiOnly.isSelected())
                .putBoolean(Settings.PREF_HARDWARE_LAYER, hardwareLayer.isSelected())
                .apply();
    }
}
