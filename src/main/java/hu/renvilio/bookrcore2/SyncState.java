/*
 * Volatile holder for the last sync error, so a write on App's worker thread is seen by other
 * threads.
 */
package hu.renvilio.bookrcore2;

public class SyncState {
    private volatile String error = "";

    /** The last sync's error, "" when none. */
    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
