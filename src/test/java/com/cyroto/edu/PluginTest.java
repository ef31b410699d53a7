package com.cyroto.edu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowNotificationManager;

/** The plug-in as Unity's C# code drives it: static calls on the main thread, buttons through the system. */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    private Application app;
    private ShadowNotificationManager notifications;

    static String cover() {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return Base64.encodeToString(png.toByteArray(), Base64.DEFAULT);
    }

    /** Presses a notification button the way the system does, through its PendingIntent. */
    static void press(int action) throws PendingIntent.CanceledException {
        CreateNotification.notificiation.actions[action].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() {
        // The plug-in's state is static; each test runs in a new application, as after a restart.
        CreateNotification.setInitialized(false);
        CreateNotification.Companion.setServiceStarted(false);
        CreateNotification.Companion.setPlaying(false);
        CreateNotification.getStateChanged();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
        Track.LoadTrackResources("Song", "Singer", 95.9f, cover());
    }

    private int playIcon() {
        return notifications.getNotification(CreateNotification.MEDIA_CONTROLS_NOTIFICATION_ID).actions[1].icon;
    }

    @Test
    public void notificationShowsTheLoadedTrackAndNoneBefore() {
        Track.base64Image = null;
        CreateNotification.createNotification(true, 0);
        assertEquals(0, notifications.size());

        Track.LoadTrackResources("Song", "Singer", 95.9f, cover());
        CreateNotification.createNotification(true, 5000);
        Notification n = notifications.getNotification(CreateNotification.MEDIA_CONTROLS_NOTIFICATION_ID);
        assertEquals("Song", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Singer", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Previous", n.actions[0].title);
        assertEquals("Play", n.actions[1].title);
        assertEquals("Next", n.actions[2].title);
        assertEquals(AndroidResourceLoader.loadResource("android_media_pause"), playIcon());
        assertEquals(5000, CreateNotification.GetActualPositionLong());
    }

    @Test
    public void buttonsToggleAndSeekTenSeconds() throws Exception {
        CreateNotification.createNotification(true, 20000);
        press(1);
        assertFalse(CreateNotification.synchronizeUnityPlayState());
        assertEquals(AndroidResourceLoader.loadResource("android_media_play"), playIcon());
        press(1);
        assertTrue(CreateNotification.synchronizeUnityPlayState());
        assertEquals(20000, CreateNotification.GetActualPositionLong());

        press(2);
        assertEquals(30000, CreateNotification.GetActualPositionLong());
        CreateNotification.createNotification(true, 90000);
        press(2);
        assertEquals(95000, CreateNotification.GetActualPositionLong());
        assertFalse(CreateNotification.synchronizeUnityPlayState());
        assertEquals(AndroidResourceLoader.loadResource("android_media_play"), playIcon());

        press(0);
        assertEquals(85000, CreateNotification.GetActualPositionLong());
        assertTrue(CreateNotification.synchronizeUnityPlayState());
        CreateNotification.createNotification(true, 7000);
        press(0);
        assertEquals(0, CreateNotification.GetActualPositionLong());
    }

    @Test
    public void mediaSessionCallbacks() {
        CreateNotification.createNotification(false, 30000);
        CreateNotification.CustomSeektoCallback callback = new CreateNotification.CustomSeektoCallback();
        callback.onSeekTo(42000);
        assertEquals(42000, CreateNotification.GetActualPositionLong());
        assertTrue(CreateNotification.synchronizeUnityPlayState());
        callback.onSkipToNext();
        assertEquals(52000, CreateNotification.GetActualPositionLong());
        callback.onSkipToPrevious();
        assertEquals(42000, CreateNotification.GetActualPositionLong());
        callback.onPause();
        assertFalse(CreateNotification.synchronizeUnityPlayState());
        callback.onPlay();
        assertTrue(CreateNotification.synchronizeUnityPlayState());
        assertEquals(42000, CreateNotification.GetActualPositionLong());
    }

    @Test
    public void unityCalls() throws Exception {
        assertFalse(CreateNotification.getStateChanged());
        CreateNotification.setTimeToPlayFromUnity(12.7f);
        assertEquals(12000, CreateNotification.GetActualPositionLong());
        assertEquals(12f, CreateNotification.synchronizeAudioSource(), 0f);
        assertTrue(CreateNotification.synchronizeUnityPlayState());
        assertFalse(CreateNotification.getStateChanged());

        CreateNotification.setPlayStateFromUnity(false);
        assertFalse(CreateNotification.synchronizeUnityPlayState());
        assertEquals(12000, CreateNotification.GetActualPositionLong());
        assertEquals(AndroidResourceLoader.loadResource("android_media_play"), playIcon());

        press(1);
        assertTrue(CreateNotification.getStateChanged());
        assertFalse(CreateNotification.getStateChanged());
    }

    @Test
    public void backgroundAndForeground() {
        CreateNotification.createNotification(true, 8000);
        CreateNotification.handleNotificationOnPause();
        assertEquals(1, notifications.size());

        CreateNotification.setPlayStateFromUnity(false);
        CreateNotification.handleNotificationOnPause();
        assertEquals(0, notifications.size());
        assertEquals(OnClearFromRecentService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());

        CreateNotification.handleNotificationOnResume();
        assertEquals(1, notifications.size());
        assertEquals(8000, CreateNotification.GetActualPositionLong());
        assertTrue(CreateNotification.getStateChanged());
        assertEquals(OnClearFromRecentService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        CreateNotification.hideNotification();
        assertEquals(0, notifications.size());
    }

    @Test
    public void taskRemovedFromRecentsRemovesTheNotification() {
        CreateNotification.createNotification(true, 0);
        ServiceController<OnClearFromRecentService> service =
                Robolectric.buildService(OnClearFromRecentService.class, shadowOf(app).getNextStartedService()).create();
        assertEquals(android.app.Service.START_NOT_STICKY, service.get().onStartCommand(null, 0, 1));
        service.get().onTaskRemoved(null);
        assertEquals(0, notifications.size());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        CreateNotification.createNotification(false, 0);
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void resourceLoader() {
        int byName = app.getResources().getIdentifier("android_media_play", "drawable", app.getPackageName());
        assertNotEquals(0, byName);
        assertEquals(byName, AndroidResourceLoader.loadResource("android_media_play"));
        assertEquals(0, AndroidResourceLoader.loadResource("no_such_drawable"));
        AndroidResourceLoader.Companion.setPlayIcon(17);
        try {
            assertEquals(17, AndroidResourceLoader.loadResource("android_media_play"));
        } finally {
            AndroidResourceLoader.Companion.setPlayIcon(0);
        }
        assertNotNull(AndroidResourceLoader.Companion.processImage(cover()));
        assertThrows(IllegalArgumentException.class, () -> AndroidResourceLoader.Companion.processImage("@@not base64@@"));
    }
}
