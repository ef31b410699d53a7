/*
 * Empty event BookFragment posts when a book page fails to load.
 */
package hu.telvirio.bookrkids.events;

public class BookSyncErrorEvent {
}
