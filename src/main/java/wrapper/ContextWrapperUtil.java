/*
 * Copies the base configuration so the base context's own resources stay as they were, sets only
 * the font scale to 1, and returns a new context built on the copy; every other setting, such as
 * locale and density, is kept.
 */
package wrapper;

import android.content.Context;
import android.content.res.Configuration;

public final class ContextWrapperUtil {
    /** The context with font scale 1, which the fixed layouts need. */
    public static Context wrap(Context base) {
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.fontScale = 1f;
        return base.createConfigurationContext(configuration);
    }
}
