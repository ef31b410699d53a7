/*
 * Immutable event pairing a title and a message in public final fields.
 */
package hu.telvirio.bookrkids.events;

public class NotificationEvent {
    public final String title;
    public final String message;

    public NotificationEvent(String title, String message) {
        this.title = title;
        this.message = message;
    }
}
