/*
 * Receives Firebase Cloud Messaging messages and logs their payloads. When the data marks a
 * message of type "message", it posts a NotificationEvent on the default EventBus carrying the
 * notification's title and body. Token refreshes are only logged.
 */
package hu.telvirio.bookrkids.service;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import hu.telvirio.bookrkids.events.NotificationEvent;
import hu.renvilio.bookrcore2.common.logging.Logger;

import org.greenrobot.eventbus.EventBus;

public class BookrFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "BookrFirebaseMessagingService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Empty defaults mean a data-only message still produces an event, with blank title and
        // body.
        String notificationTitle = "";
        String notificationBody = "";
        if (remoteMessage.getNotification() != null) {
            Logger.getInstance().log(TAG, "Notification data payload: " + remoteMessage.getData());
            notificationTitle = remoteMessage.getNotification().getTitle();
            notificationBody = remoteMessage.getNotification().getBody();
        }

        if (remoteMessage.getData() != null) {
            Logger.getInstance().log(TAG, "Message data payload: " + remoteMessage.getData());
            // "message".equals tolerates a missing type key. Other types are logged and otherwise
            // ignored.
            if ("message".equals(remoteMessage.getData().get("type"))) {
                EventBus.getDefault().post(new NotificationEvent(notificationTitle, notificationBody));
            }
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        // Only the fact of a refresh is logged, never the token value.
        Logger.getInstance().log(TAG, "Refreshed token");
    }
}
