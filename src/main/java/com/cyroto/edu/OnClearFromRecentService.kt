/*
 * Holds no binding and does its only work in onTaskRemoved, after which it stops itself.
 */
package com.cyroto.edu

import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationManagerCompat

/**
 * Started with the media notification. When the app's task is removed from recents, it removes the
 * notification and stops itself.
 */
class OnClearFromRecentService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * START_NOT_STICKY keeps the system from recreating the service after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        NotificationManagerCompat.from(this).cancel(CreateNotification.MEDIA_CONTROLS_NOTIFICATION_ID)
        // Reset so that CreateNotification.serviceStarted reads false once this service has
        // stopped.
        CreateNotification.serviceStarted = false
        stopSelf()
    }
}
