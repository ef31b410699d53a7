/*
 * Runs as a walkthrough rather than a check: nothing is asserted, and the notification is printed
 * after each step. It grants notification permission to a Robolectric activity, makes that
 * activity Unity's current one, loads a track with PluginTest's generated cover and shows the
 * notification playing at 80000 ms. After that, every press goes through PluginTest.press, so it
 * reaches the plug-in through the action's PendingIntent.
 */
package com.cyroto.edu;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays Unity's part and no more: loads a track, shows its notification and presses its buttons
 * the way the system does. Run: mvn -q test -Dtest=PluginExample
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        UnityPlayer.currentActivity = activity;
        Track.LoadTrackResources("Morning Song", "The Singers", 95f, PluginTest.cover());
        CreateNotification.createNotification(true, 80000);
        print(activity, "createNotification(true, 80000)");
        String[] names = {"Previous", "Play", "Next"};
        // The values index both names and the notification's actions: 1 is the middle play/pause
        // button, 2 Next and 0 Previous. Pressing each twice shows the toggle undoing itself and
        // the seeks adding up.
        for (int button : new int[] {1, 1, 2, 2, 0, 0}) {
            PluginTest.press(button);
            print(activity, "pressed " + names[button]);
        }
    }

    private static void print(Context context, String step) {
        Notification n = shadowOf(context.getSystemService(NotificationManager.class))
                .getNotification(CreateNotification.MEDIA_CONTROLS_NOTIFICATION_ID);
        StringBuilder actions = new StringBuilder();
        for (Notification.Action action : n.actions) actions.append(action.title).append(' ');
        // getStateChanged is read last on the line; PluginTest.unityCalls shows a second read
        // returning false, so each print clears the flag for the next step.
        System.out.println("== " + step + "\n   notification: " + n.extras.getString(Notification.EXTRA_TITLE)
                + " / " + n.extras.getString(Notification.EXTRA_TEXT) + ", actions: " + actions
                + ", icon: " + context.getResources().getResourceEntryName(n.actions[1].icon)
                + "\n   state: playing=" + CreateNotification.synchronizeUnityPlayState()
                + " position=" + CreateNotification.synchronizeAudioSource() + " s"
                + " stateChanged=" + CreateNotification.getStateChanged());
    }
}
