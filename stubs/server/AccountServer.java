/*
 * Users and subscriptions live in static maps for the whole JVM, and a new login's id is the map
 * size plus one, so the first login gets 1.
 */
package server;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the account server, which can't be had here. Sign-in accepts any non-empty login and
 * password; a subscription answers unpaid unless a test's own call sets one; serial activation always
 * refuses.
 */
public final class AccountServer {
    public static final class Subscription {
        public final long endMillis;
        public final boolean active;

        Subscription(long endMillis, boolean active) {
            this.endMillis = endMillis;
            this.active = active;
        }
    }

    private static final Map<String, Integer> users = new HashMap<>();
    private static final Map<String, Subscription> subscriptions = new HashMap<>();

    /** The user's id, or -1 when the sign-in is refused. */
    public static synchronized int signIn(String login, String password) {
        if (login == null || login.isEmpty() || password == null || password.isEmpty()) {
            return -1;
        }
        Integer id = users.get(login);
        if (id == null) {
            id = users.size() + 1;
            users.put(login, id);
        }
        return id;
    }

    /** The user's subscription, or null when unpaid. */
    public static synchronized Subscription getSubscription(String login) {
        return subscriptions.get(login);
    }

    /** For a test's own call only. */
    public static synchronized void setSubscription(String login, long endMillis, boolean active) {
        subscriptions.put(login, new Subscription(endMillis, active));
    }

    /** The serial's activation state; always refused. */
    public static String activateSerial(String login) {
        return "refused";
    }
}
