/*
 * One shared instance turns a book deep link into a listener call with the numeric id. The URI
 * comes in as its own argument, so clearing the activity intent's data does not touch the value
 * being parsed.
 */
package deeplink;

import android.app.Activity;
import android.net.Uri;

public final class DeepLinkSession {
    public interface Listener {
        void onBookLink(int bookId);
    }

    private static final DeepLinkSession INSTANCE = new DeepLinkSession();

    public static DeepLinkSession getInstance() {
        return INSTANCE;
    }

    /**
     * A bookr://book/&lt;id&gt; link hands the id to the listener and is cleared from the activity's
     * intent, so it opens once. Other links, or none, do nothing.
     */
    public void init(Listener listener, Uri uri, Activity activity) {
        if (uri == null || !"bookr".equals(uri.getScheme()) || !"book".equals(uri.getHost())
                || uri.getLastPathSegment() == null || !uri.getLastPathSegment().matches("\\d+")) {
            return;
        }
        activity.getIntent().setData(null);
        listener.onBookLink(Integer.parseInt(uri.getLastPathSegment()));
    }
}
