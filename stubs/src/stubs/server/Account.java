// Stand-in for the app's backend (not the real service): one account held in memory by ReplacementServer.
package stubs.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A signed-up user with its tokens, its two calendars ("reminder" and "task"), connected
 * services, contacts, notifications and push device tokens. Read it through the public methods;
 * the server changes it under the store's lock.
 */
public final class Account {
    private final Object lock;
    final String id;
    final String email;
    final String salt;
    String passwordHash;
    String name;
    String avatarUrl;
    final String created;
    String updated;
    final List<String> tokens = new ArrayList<String>();
    /** Calendar JSON in the order the user response lists them: reminder first, then task. */
    final List<JsonObject> calendars = new ArrayList<JsonObject>();
    final Set<String> activeServices = new LinkedHashSet<String>();
    final List<JsonObject> contacts = new ArrayList<JsonObject>();
    final List<JsonObject> notifications = new ArrayList<JsonObject>();
    final List<JsonObject> devices = new ArrayList<JsonObject>();
    int userFetches;

    Account(Object lock, String id, String email, String salt, String created) {
        this.lock = lock;
        this.id = id;
        this.email = email;
        this.salt = salt;
        this.created = created;
        this.updated = created;
    }

    public String id() {
        return id;
    }

    public String email() {
        return email;
    }

    public String name() {
        synchronized (lock) {
            return name;
        }
    }

    public String avatarUrl() {
        synchronized (lock) {
            return avatarUrl;
        }
    }

    /**
     * Every token handed out at sign-in or sign-up, oldest first.
     */
    public List<String> tokens() {
        synchronized (lock) {
            return new ArrayList<String>(tokens);
        }
    }

    /**
     * The id of this account's calendar named "reminder" or "task", or null.
     */
    public String calendarId(String calendarName) {
        synchronized (lock) {
            for (JsonObject calendar : calendars) {
                if (calendar.get("name").getAsString().equals(calendarName)) {
                    return calendar.get("_id").getAsString();
                }
            }
            return null;
        }
    }

    /**
     * How many times GET /v3/user was answered for this account.
     */
    public int userFetchCount() {
        synchronized (lock) {
            return userFetches;
        }
    }

    public List<String> deviceTokens() {
        synchronized (lock) {
            List<String> result = new ArrayList<String>();
            for (JsonObject device : devices) {
                result.add(device.get("devicetoken").getAsString());
            }
            return result;
        }
    }
}
