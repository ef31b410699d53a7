/*
 * Carries one status that never changes after construction; ConnectivityReceiver creates one for
 * each broadcast it gets and always passes a non-null value.
 */
package network.event;

import network.ConnectivityStatus;

public class ConnectivityChangedEvent {
    private final ConnectivityStatus connectivityStatus;

    public ConnectivityChangedEvent(ConnectivityStatus connectivityStatus) {
        this.connectivityStatus = connectivityStatus;
    }

    public ConnectivityStatus getConnectivityStatus() {
        return connectivityStatus;
    }
}
