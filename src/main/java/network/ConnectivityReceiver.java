/*
 * Maps the platform's active network to a ConnectivityStatus and posts it on EventBus's default
 * bus, so subscribers learn the new state without querying ConnectivityManager themselves. It
 * never posts UNKNOWN.
 */
package network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import network.event.ConnectivityChangedEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Posts a ConnectivityChangedEvent with the active network's status when connectivity changes.
 */
public class ConnectivityReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        ConnectivityStatus status;
        // No active network and a network that exists but is not connected both count as OFFLINE;
        // any connected type other than Wi-Fi, such as mobile or ethernet, counts as
        // MOBILE_CONNECTED.
        if (info == null || !info.isConnected()) {
            status = ConnectivityStatus.OFFLINE;
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            status = ConnectivityStatus.WIFI_CONNECTED;
        } else {
            status = ConnectivityStatus.MOBILE_CONNECTED;
        }
        EventBus.getDefault().post(new ConnectivityChangedEvent(status));
    }
}
