/*
 * Relays each notification button press by rebroadcasting its intent action as the "actionname"
 * extra under "TRACKS_TRACKS" to CreateNotification's receiver.
 */
package com.cyroto.edu

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class NotificationActionService : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context != null) {
            context.sendBroadcast(Intent("TRACKS_TRACKS").putExtra("actionname", intent?.action))
        }
    }

}
