/*
 * AppRule resets MainActivity.networkState to UNKNOWN, while ConnectivityReceiver only ever posts
 * the other three values.
 */
package network;

public enum ConnectivityStatus {
    UNKNOWN,
    OFFLINE,
    WIFI_CONNECTED,
    MOBILE_CONNECTED
}
