/*
 * Robolectric tests for push messages, toast notifications and the Glide disk cache. The push and
 * toast tests start MainActivity through AppRule and wait for the core before acting, since the
 * popup and toast come from the running activity. The Glide test needs no activity: it applies
 * BookrGlideModule to a fresh GlideBuilder and reads the private fields it sets by reflection
 * through the field helper.
 */
package hu.telvirio.bookrkids;

import static hu.telvirio.bookrkids.AppRule.*;
import static org.junit.Assert.*;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.cyroto.edu.R;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import hu.renvilio.bookrcore2.common.media.BookrGlideModule;
import hu.telvirio.bookrkids.service.BookrFirebaseMessagingService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PushAndMediaTest {
    @Rule
    public AppRule app = new AppRule();

    /**
     * Builds a RemoteMessage from a Bundle; title and body go under the gcm.n. keys that
     * RemoteMessage reads for its notification part, and the custom "type" entry decides whether
     * the service opens a popup.
     */
    private static RemoteMessage push(String type) {
        Bundle message = new Bundle();
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "New books");
        message.putString("gcm.n.body", "Three new stories are waiting.");
        message.putString("type", type);
        return new RemoteMessage(message);
    }

    @Test
    public void aMessagePushShowsAPopup() throws Exception {
        MainActivity activity = app.start();
        waitForCore();
        BookrFirebaseMessagingService service = Robolectric.setupService(BookrFirebaseMessagingService.class);
        // A "news" push must leave no popup; only type "message" opens one, whose texts are the
        // title, the body and an OK button.
        service.onMessageReceived(push("news"));
        idle(0);
        assertNull(popup(activity, "popup"));
        service.onMessageReceived(push("message"));
        idle(0);
        assertEquals(Arrays.asList("New books", "Three new stories are waiting.", "OK"), texts(popupView(activity, "popup")));
    }

    @Test
    public void notifyUserShowsTheTextAndTheIconThatGlideLoads() throws Exception {
        MainActivity activity = app.start();
        waitForCore();
        activity.notifyUser("MSG_NO_NETWORK", "info.png");
        View toast = ShadowToast.getLatestToast().getView();
        ImageView icon = toast.findViewById(R.id.notification_icon);
        // Glide loads the icon off the main thread, so this polls up to 500 times at 10 ms (about
        // 5 s), idling the main looper each pass so the finished load can be posted to the view.
        for (int i = 0; i < 500 && icon.getDrawable() == null; i++) {
            Thread.sleep(10);
            idle(0);
        }
        assertNotNull(icon.getDrawable());
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertEquals("No network connection.", toast());
        // The media folder exists only once Glide has built its disk cache, so this also shows the
        // cache path was used.
        assertTrue(new File(activity.getCacheDir(), "media").isDirectory());

        // An empty icon name hides the icon view (GONE), not just leaves it blank.
        activity.notifyUser("MSG_3G_ONLY", "");
        assertEquals(View.GONE, ShadowToast.getLatestToast().getView().findViewById(R.id.notification_icon).getVisibility());
    }

    /**
     * getDeclaredField sees only fields declared on the owner's exact class, so a name declared in
     * a superclass throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void glidesDiskCacheIsTheMediaFolderWithoutLimit() throws Exception {
        // Inspects a fresh builder rather than the running Glide; a maxSize of Long.MAX_VALUE
        // means entries are never evicted for size.
        GlideBuilder builder = new GlideBuilder();
        new BookrGlideModule().applyOptions(App.instance, builder);
        DiskCache cache = ((DiskCache.Factory) field(builder, "diskCacheFactory")).build();
        assertEquals(new File(App.instance.getCacheDir(), "media"), field(cache, "directory"));
        assertEquals(Long.MAX_VALUE, field(cache, "maxSize"));
    }
}
