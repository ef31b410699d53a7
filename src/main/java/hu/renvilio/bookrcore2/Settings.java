/*
 * Reads one flag from the default shared preferences on every call, so a changed preference
 * applies at the next read; the hardware layer defaults to on when unset.
 */
package hu.renvilio.bookrcore2;

import android.content.Context;
import android.preference.PreferenceManager;

public class Settings {
    public static final String PREF_HARDWARE_LAYER = "hardware_layer";

    private final Context context;

    public Settings(Context context) {
        this.context = context;
    }

    public boolean isHardwareLayerEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_HARDWARE_LAYER, true);
    }
}
