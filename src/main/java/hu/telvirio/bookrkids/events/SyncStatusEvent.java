/*
 * Posted by App.sync: syncing true with each load step's progress, then false with 1.
 */
package hu.telvirio.bookrkids.events;

public class SyncStatusEvent {
    public final boolean syncing;
    /** 0..1 */
    public final float progress;

    public SyncStatusEvent(boolean syncing, float progress) {
        this.syncing = syncing;
        this.progress = progress;
    }
}
