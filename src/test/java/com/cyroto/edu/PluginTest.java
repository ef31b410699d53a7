/*
 * Drives the plug-in through its static entry points as Unity's code would, then reads the result
 * back from the shadow notification manager and the plug-in's own getters. setUp resets the static
 * flags, grants notification permission, makes a fresh activity Unity's current one and loads a
 * 95.9 s track, so every test starts with a track but no notification. assertShown checks three
 * views of one state together: the play flag, the position in milliseconds and the icon on the
 * middle action.
 */
package com.cyroto.edu;

import static com.cyroto.edu.AndroidResourceLoader.loadResource;
import static com.cyroto.edu.CreateNotification.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.media.session.MediaSession;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowNotificationManager;

/** The plug-in as Unity's C# code drives it: static calls on the main thread, buttons through the system. */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    private Application app;
    private ShadowNotificationManager notifications;

    /**
     * A 4×4 bitmap encoded as PNG and then Base64 gives LoadTrackResources a cover it can decode
     * without any asset file; PluginExample reuses it.
     */
    static String cover() {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return Base64.encodeToString(png.toByteArray(), Base64.DEFAULT);
    }

    /** Presses a notification button the way the system does, through its PendingIntent. */
    static void press(int action) throws Exception {
        // Sending the action's PendingIntent takes the same route as a real tap, and idling the
        // main looper runs the receiver before the caller asserts; notificiation is only set once
        // createNotification has posted a notification.
        notificiation.actions[action].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() {
        // The plug-in's state is static; each test runs in a new application, as after a restart.
        setInitialized(false);
        Companion.setServiceStarted(false);
        // Reading the changed flag here discards one left by an earlier test, since a read clears
        // it, as unityCalls shows.
        getStateChanged();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
        // Tests therefore begin with metadata loaded; notificationShowsTheLoadedTrackAndNoneBefore
        // clears base64Image to check the case with no cover.
        Track.LoadTrackResources("Song", "Singer", 95.9f, cover());
    }

    private void assertShown(boolean playing, long position) {
        assertEquals(playing, synchronizeUnityPlayState());
        assertEquals(position, GetActualPositionLong());
        int icon = notifications.getNotification(MEDIA_CONTROLS_NOTIFICATION_ID).actions[1].icon;
        // The middle button shows pause while playing and play while paused, so its icon is
        // compared with the resource id that loadResource gives for that name.
        assertEquals(loadResource(playing ? "android_media_pause" : "android_media_play"), icon);
    }

    @Test
    public void notificationShowsTheLoadedTrackAndNoneBefore() {
        Track.base64Image = null;
        // With no cover loaded, createNotification posts nothing at all.
        createNotification(true, 0);
        assertEquals(0, notifications.size());

        Track.LoadTrackResources("Song", "Singer", 95.9f, cover());
        createNotification(true, 5000);
        Notification n = notifications.getNotification(MEDIA_CONTROLS_NOTIFICATION_ID);
        assertEquals("Song", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Singer", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Previous Play Next", n.actions[0].title + " " + n.actions[1].title + " " + n.actions[2].title);
        assertShown(true, 5000);
    }

    @Test
    public void buttonsToggleAndSeekTenSeconds() throws Exception {
        createNotification(true, 20000);
        // Play only toggles the state; the position stays at 20000, and the Next press after it
        // moves it by 10000 to 30000.
        press(1);
        assertShown(false, 20000);
        press(1);
        assertShown(true, 20000);
        press(2);
        assertShown(true, 30000);
        createNotification(true, 90000);
        // From 90000 a 10 s skip would pass the 95.9 s track, so the position is held at 95000 and
        // playback stops; Previous then goes back 10 s to 85000 and plays again.
        press(2);
        assertShown(false, 95000);
        press(0);
        assertShown(true, 85000);
        createNotification(true, 7000);
        // From 7000 a 10 s step back would be negative, so the position is clamped to 0.
        press(0);
        assertShown(true, 0);
    }

    @Test
    public void mediaSessionCallbacks() {
        // The notification starts paused, yet after onSeekTo it shows playing at 42000, so a seek
        // also starts playback; the skips move 10000 either way, and onPause and onPlay toggle
        // without moving.
        createNotification(false, 30000);
        CustomSeektoCallback callback = new CustomSeektoCallback();
        callback.onSeekTo(42000);
        assertShown(true, 42000);
        callback.onSkipToNext();
        assertShown(true, 52000);
        callback.onSkipToPrevious();
        callback.onPause();
        assertShown(false, 42000);
        callback.onPlay();
        assertShown(true, 42000);
        // After these session callbacks the changed flag is set.
        assertTrue(getStateChanged());
    }

    @Test
    public void unityCalls() throws Exception {
        // Calls from Unity change the state without setting the changed flag, unlike button
        // presses and session callbacks.
        assertFalse(getStateChanged());
        // No createNotification call comes first, yet a notification is shown, so this call posts
        // one itself; the 12.7 seconds from Unity become 12700 ms.
        setTimeToPlayFromUnity(12.7f);
        assertShown(true, 12700);
        assertEquals(12.7f, synchronizeAudioSource(), 0f);
        assertFalse(getStateChanged());
        setPlayStateFromUnity(false);
        assertShown(false, 12700);
        press(1);
        // The second read returns false: reading the flag clears it.
        assertTrue(getStateChanged());
        assertFalse(getStateChanged());
    }

    /** Counts the platform sessions released, without the system service behind them. */
    @Implements(MediaSession.class)
    public static class ReleaseCounter extends ShadowMediaSession {
        /**
         * A static count that the test zeroes right before the steps it measures.
         */
        static int released;

        @Implementation
        protected void release() {
            released++;
        }
    }

    @Test
    @Config(shadows = ReleaseCounter.class)
    public void eachUpdateReleasesTheSessionItReplaces() throws Exception {
        // The session left by an earlier test has the default shadow.
        Companion.setMediaSessionCompat(new MediaSessionCompat(app, "earlier"));
        // Zeroing after the earlier session is planted keeps the setup out of the count.
        ReleaseCounter.released = 0;
        createNotification(true, 0);
        press(1);
        setTimeToPlayFromUnity(3f);
        // Three updates give three releases: createNotification replaces the planted session, then
        // the press and the Unity call each replace the session before them.
        assertEquals(3, ReleaseCounter.released);
    }

    @Test
    public void backgroundAndForeground() {
        createNotification(true, 8000);
        handleNotificationOnPause();
        assertEquals(1, notifications.size());
        // In the background the notification stays while playing but is removed once paused, and
        // OnClearFromRecentService is stopped.
        setPlayStateFromUnity(false);
        handleNotificationOnPause();
        assertEquals(0, notifications.size());
        assertEquals(OnClearFromRecentService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Returning to the foreground shows the paused notification again at 8000, sets the
        // changed flag and starts the service anew.
        handleNotificationOnResume();
        assertShown(false, 8000);
        assertTrue(getStateChanged());
        assertNotNull(shadowOf(app).getNextStartedService());
        // hideNotification removes the notification outright.
        hideNotification();
        assertEquals(0, notifications.size());
    }

    @Test
    public void taskRemovedFromRecentsRemovesTheNotification() {
        // createNotification starts OnClearFromRecentService; the test builds a service from that
        // same started intent and calls its methods directly.
        createNotification(true, 0);
        ServiceController<OnClearFromRecentService> service =
                Robolectric.buildService(OnClearFromRecentService.class, shadowOf(app).getNextStartedService()).create();
        // START_NOT_STICKY asks the system not to recreate the service after killing it.
        assertEquals(android.app.Service.START_NOT_STICKY, service.get().onStartCommand(null, 0, 1));
        // Removing the task from recents takes the notification down, and the service stops
        // itself.
        service.get().onTaskRemoved(null);
        assertEquals(0, notifications.size());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // A later notification starts the service again, even when created paused.
        createNotification(false, 0);
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void resourceLoader() {
        // loadResource agrees with a lookup by name among the drawables, returns 0 for an unknown
        // name, and returns the value given to setPlayIcon for the play icon.
        int byName = app.getResources().getIdentifier("android_media_play", "drawable", app.getPackageName());
        assertNotEquals(0, byName);
        assertEquals(byName, loadResource("android_media_play"));
        assertEquals(0, loadResource("no_such_drawable"));
        // The test sets the icon back to 0 afterwards so later tests do not see 17.
        AndroidResourceLoader.Companion.setPlayIcon(17);
        assertEquals(17, loadResource("android_media_play"));
        AndroidResourceLoader.Companion.setPlayIcon(0);
        // processImage throws IllegalArgumentException for text that is not Base64.
        assertThrows(IllegalArgumentException.class, () -> AndroidResourceLoader.Companion.processImage("@@not base64@@"));
    }
}
