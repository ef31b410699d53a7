/*
 * Immutable value built by Core.getUser: login and id from preferences ("" and 0 when signed out),
 * status "subscriber" or "free".
 */
package hu.renvilio.bookrcore2;

public class User {
    private final String login;
    private final int id;
    private final String status;

    public User(String login, int id, String status) {
        this.login = login;
        this.id = id;
        this.status = status;
    }

    public String getLogin() {
        return login;
    }

    public int getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }
}
