/*
 * Empty marker event with no fields; subscribers react to its type.
 */
package hu.telvirio.bookrkids.events;

public class SyncPopupEvent {
}
