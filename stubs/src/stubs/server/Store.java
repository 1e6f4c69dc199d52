// Stand-in for the app's backend (not the real service): the in-memory data of ReplacementServer and the rules that change it.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Accounts, tokens, calendars with their events, contacts, notifications, device tokens,
 * uploads and registered pages. Every method locks the store; JSON handed out is a copy.
 */
final class Store {
    /** Services a user can connect through /v3/services/{id}/authorize; the id is also the name. */
    static final String[] SUBSCRIBABLE = {"github", "evernote", "pocket", "google_calendar"};
    /** The date form the app's Gson adapter reads and writes, always in UTC. */
    static final String ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final String[] READ_FORMATS = {ISO_FORMAT, "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX"};
    /** Card fields that only describe the sending device's local copy; they are not stored. */
    private static final String[] DEVICE_ONLY_CARD_FIELDS = {"syncStatus", "tempId", "alerted"};
    /** The "status" of an invitee entry once that person declined the event. */
    static final String DECLINED = "declined";

    static final class Calendar {
        final Account owner;
        final JsonObject json;
        final Map<String, JsonObject> events = new LinkedHashMap<String, JsonObject>();

        Calendar(Account owner, JsonObject json) {
            this.owner = owner;
            this.json = json;
        }
    }

    static final class Upload {
        final String fileName;
        final String contentType;
        final byte[] data;

        Upload(String fileName, String contentType, byte[] data) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final Map<String, Account> tokens = new HashMap<String, Account>();
    private final Map<String, Calendar> calendars = new HashMap<String, Calendar>();
    private final Map<String, Upload> uploads = new HashMap<String, Upload>();
    private final Map<String, String> pages = new LinkedHashMap<String, String>();
    /** Pending authorize links: state -> {account email key, service id}. */
    private final Map<String, String[]> authorizeStates = new HashMap<String, String[]>();

    // ---- time, ids ----

    static String format(Date date) {
        SimpleDateFormat format = new SimpleDateFormat(ISO_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * The instant of an ISO 8601 text, or null when it is blank or in no known form.
     */
    static Date parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        for (String pattern : READ_FORMATS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            format.setLenient(false);
            try {
                return format.parse(text.trim());
            } catch (ParseException ignored) {
                // try the next form
            }
        }
        return null;
    }

    private static String now() {
        return format(new Date());
    }

    private String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static String key(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.US);
    }

    private static String hash(String salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] out = digest.digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : out) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- accounts ----

    /**
     * Creates the account with its "reminder" and "task" calendars, or returns null when the
     * email is taken.
     */
    synchronized Account signUp(String email, String password, String name) {
        String key = key(email);
        if (accounts.containsKey(key)) {
            return null;
        }
        String created = now();
        Account account = new Account(this, randomHex(12), email.trim(), randomHex(8), created);
        account.passwordHash = hash(account.salt, password);
        account.name = name.trim();
        account.calendars.add(newCalendar(account, "reminder", "Reminders", created));
        account.calendars.add(newCalendar(account, "task", "Tasks", created));
        accounts.put(key, account);
        return account;
    }

    private JsonObject newCalendar(Account owner, String name, String description, String created) {
        JsonObject calendar = new JsonObject();
        calendar.addProperty("_id", randomHex(12));
        calendar.addProperty("name", name);
        calendar.addProperty("description", description);
        calendar.addProperty("createdAt", created);
        calendar.addProperty("updatedAt", created);
        calendar.addProperty("_ownerId", owner.id);
        calendar.addProperty("_userId", owner.id);
        calendar.addProperty("isSync", true);
        calendar.addProperty("visible", true);
        calendars.put(calendar.get("_id").getAsString(), new Calendar(owner, calendar));
        return calendar;
    }

    /** The account when the password matches, else null. */
    synchronized Account signIn(String email, String password) {
        Account account = accounts.get(key(email));
        if (account == null || password == null || !account.passwordHash.equals(hash(account.salt, password))) {
            return null;
        }
        return account;
    }

    synchronized String issueToken(Account account) {
        String token = randomHex(24);
        account.tokens.add(token);
        tokens.put(token, account);
        return token;
    }

    synchronized Account accountForToken(String token) {
        return token == null ? null : tokens.get(token);
    }

    synchronized Account find(String email) {
        return accounts.get(key(email));
    }

    private static JsonObject publicUser(Account account) {
        JsonObject user = new JsonObject();
        user.addProperty("_id", account.id);
        user.addProperty("id", account.id);
        user.addProperty("email", account.email);
        user.addProperty("name", account.name);
        user.addProperty("avatarUrl", account.avatarUrl);
        user.addProperty("created", account.created);
        user.addProperty("updated", account.updated);
        return user;
    }

    /**
     * The UserResponse body: the user, the "today" service with both calendars, and every
     * connected service. Counts the fetch.
     */
    synchronized JsonObject userResponse(Account account) {
        account.userFetches++;
        JsonObject response = new JsonObject();
        response.add("user", publicUser(account));
        JsonArray services = new JsonArray();
        JsonObject today = service("today", true);
        for (JsonObject calendar : account.calendars) {
            today.getAsJsonArray("calendars").add(calendar.deepCopy());
        }
        services.add(today);
        for (String id : account.activeServices) {
            services.add(service(id, true));
        }
        response.add("services", services);
        return response;
    }

    /**
     * Sets the user's avatarUrl when the fields hold one.
     */
    synchronized JsonObject updateUser(Account account, Map<String, String> fields) {
        if (fields.containsKey("avatarUrl")) account.avatarUrl = fields.get("avatarUrl");
        account.updated = now();
        return publicUser(account);
    }

    // ---- services ----

    private static JsonObject service(String id, boolean active) {
        JsonObject service = new JsonObject();
        service.addProperty("_id", id);
        service.addProperty("name", id);
        service.addProperty("isActive", active);
        service.add("calendars", new JsonArray());
        return service;
    }

    static boolean isSubscribable(String id) {
        for (String candidate : SUBSCRIBABLE) {
            if (candidate.equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every service there is, none marked active: the user's own are in the user response, from
     * which the app marks them.
     */
    synchronized JsonArray catalogue(Account account) {
        JsonArray services = new JsonArray();
        for (String id : SUBSCRIBABLE) {
            services.add(service(id, false));
        }
        return services;
    }

    /** Disconnects the service; null when there is no such subscribable service. */
    synchronized JsonObject removeService(Account account, String id) {
        if (!isSubscribable(id)) {
            return null;
        }
        account.activeServices.remove(id);
        return service(id, false);
    }

    /** A one-time state for the authorize link of this account and service. */
    synchronized String authorizeState(Account account, String serviceId) {
        String state = randomHex(16);
        authorizeStates.put(state, new String[]{key(account.email), serviceId});
        return state;
    }

    /** Connects the service the state was issued for; false for an unknown or used state. */
    synchronized boolean confirmAuthorize(String state, String serviceId) {
        String[] pending = state == null ? null : authorizeStates.remove(state);
        if (pending == null || !pending[1].equals(serviceId)) {
            return false;
        }
        Account account = accounts.get(pending[0]);
        if (account == null) {
            return false;
        }
        account.activeServices.add(serviceId);
        return true;
    }

    // ---- notifications ----

    private static JsonObject sender(Account account) {
        JsonObject sender = new JsonObject();
        sender.addProperty("_id", account.id);
        sender.addProperty("name", account.name);
        sender.addProperty("fn", account.name);
        sender.addProperty("avatarUrl", account.avatarUrl);
        sender.addProperty("photo", account.avatarUrl);
        JsonArray emails = new JsonArray();
        emails.add(account.email);
        sender.add("emails", emails);
        sender.add("tels", new JsonArray());
        sender.addProperty("isJoined", true);
        return sender;
    }

    private static String notificationText(String senderName, String eventName, String title) {
        String quoted = "\"" + (title == null ? "" : title) + "\"";
        if ("delete".equals(eventName)) {
            return senderName + " cancelled " + quoted;
        } else if ("update".equals(eventName)) {
            return senderName + " updated " + quoted;
        }
        return senderName + " invited you to " + quoted;
    }

    private JsonObject notify(Account to, JsonObject sender, String eventName, JsonObject event) {
        JsonObject notification = new JsonObject();
        notification.addProperty("_id", randomHex(12));
        notification.addProperty("eventName", eventName);
        notification.addProperty("eventObjType", "event");
        if (event != null) {
            notification.add("eventObj", event.deepCopy());
        }
        String title = event != null && event.has("content") && event.get("content").isJsonPrimitive()
                ? event.get("content").getAsString() : null;
        notification.addProperty("content", notificationText(sender.get("name").getAsString(), eventName, title));
        notification.addProperty("isRead", false);
        notification.addProperty("createdAt", now());
        notification.add("sender", sender);
        to.notifications.add(notification);
        return notification.deepCopy();
    }

    /**
     * Adds a notification for toEmail as if fromEmail's account (or a person of that address)
     * had sent it; null when toEmail has no account.
     */
    synchronized JsonObject addNotification(String toEmail, String fromEmail, String eventName, JsonObject event) {
        Account to = accounts.get(key(toEmail));
        if (to == null) {
            return null;
        }
        Account from = accounts.get(key(fromEmail));
        JsonObject sender;
        if (from != null) {
            sender = sender(from);
        } else {
            sender = new JsonObject();
            sender.addProperty("name", fromEmail);
            JsonArray emails = new JsonArray();
            emails.add(fromEmail);
            sender.add("emails", emails);
            sender.add("tels", new JsonArray());
        }
        return notify(to, sender, eventName, event);
    }

    /** Newest first. */
    synchronized JsonArray notifications(Account account) {
        JsonArray result = new JsonArray();
        for (int i = account.notifications.size() - 1; i >= 0; i--) {
            result.add(account.notifications.get(i).deepCopy());
        }
        return result;
    }

    /** Marks one (id) or all (id null) as read; false when the id is unknown. */
    synchronized boolean readNotifications(Account account, String id) {
        boolean found = false;
        for (JsonObject notification : account.notifications) {
            if (id == null || id.equals(notification.get("_id").getAsString())) {
                notification.addProperty("isRead", true);
                found = true;
            }
        }
        return found || id == null;
    }

    /** Deletes one (id) or all (id null); false when the id is unknown. */
    synchronized boolean deleteNotifications(Account account, String id) {
        if (id == null) {
            account.notifications.clear();
            return true;
        }
        for (Iterator<JsonObject> it = account.notifications.iterator(); it.hasNext(); ) {
            if (id.equals(it.next().get("_id").getAsString())) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    // ---- contacts ----

    private static List<String> strings(JsonObject object, String field) {
        List<String> values = new ArrayList<String>();
        JsonElement element = object.get(field);
        if (element != null && element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray()) {
                if (item.isJsonPrimitive() && !item.getAsString().trim().isEmpty()) {
                    values.add(item.getAsString().trim());
                }
            }
        }
        return values;
    }

    private static String digits(String tel) {
        StringBuilder out = new StringBuilder();
        for (char c : tel.toCharArray()) {
            if (c >= '0' && c <= '9') {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static boolean hasEmail(JsonObject contact, String email) {
        for (String value : strings(contact, "emails")) {
            if (key(value).equals(key(email))) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasTel(JsonObject contact, String tel) {
        String wanted = digits(tel);
        for (String value : strings(contact, "tels")) {
            if (!wanted.isEmpty() && digits(value).equals(wanted)) {
                return true;
            }
        }
        return false;
    }

    private boolean isJoined(JsonObject contact) {
        for (String email : strings(contact, "emails")) {
            if (accounts.containsKey(key(email))) {
                return true;
            }
        }
        return false;
    }

    /** Whether the two contacts (or invitee entries) share an email or a phone number. */
    private static boolean samePerson(JsonObject a, JsonObject b) {
        for (String email : strings(a, "emails")) {
            if (hasEmail(b, email)) return true;
        }
        for (String tel : strings(a, "tels")) {
            if (hasTel(b, tel)) return true;
        }
        return false;
    }

    /**
     * A contact never invited gets its creation time as lastInviteDate: the app sorts recent
     * invitees by that date and needs one on every contact.
     */
    private JsonObject storeNewContact(Account account, JsonObject sent) {
        JsonObject contact = sent.deepCopy();
        String now = now();
        contact.addProperty("_id", randomHex(12));
        contact.addProperty("createdAt", now);
        contact.addProperty("updatedAt", now);
        if (!contact.has("lastInviteDate") || contact.get("lastInviteDate").isJsonNull()) {
            contact.addProperty("lastInviteDate", now);
        }
        contact.addProperty("isJoined", isJoined(contact));
        account.contacts.add(contact);
        return contact;
    }

    /**
     * Stores each sent contact, or answers the stored one that already has one of its emails or
     * phone numbers.
     */
    synchronized JsonArray createContacts(Account account, JsonArray sent) {
        JsonArray result = new JsonArray();
        for (JsonElement element : sent) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject contact = element.getAsJsonObject();
            JsonObject existing = null;
            for (JsonObject stored : account.contacts) {
                for (String email : strings(contact, "emails")) {
                    if (existing == null && hasEmail(stored, email)) existing = stored;
                }
                for (String tel : strings(contact, "tels")) {
                    if (existing == null && hasTel(stored, tel)) existing = stored;
                }
            }
            result.add((existing != null ? existing : storeNewContact(account, contact)).deepCopy());
        }
        return result;
    }

    synchronized JsonArray contacts(Account account) {
        JsonArray result = new JsonArray();
        for (JsonObject contact : account.contacts) {
            result.add(contact.deepCopy());
        }
        return result;
    }

    /**
     * The user's contact with this email; else, when an account has this email, that person is
     * added to the user's contacts and returned; else null.
     */
    synchronized JsonObject contactByEmail(Account account, String email) {
        for (JsonObject contact : account.contacts) {
            if (hasEmail(contact, email)) {
                return contact.deepCopy();
            }
        }
        Account person = accounts.get(key(email));
        if (person == null) {
            return null;
        }
        JsonObject contact = new JsonObject();
        contact.addProperty("fn", person.name);
        JsonArray emails = new JsonArray();
        emails.add(person.email);
        contact.add("emails", emails);
        contact.add("tels", new JsonArray());
        if (person.avatarUrl != null) {
            contact.addProperty("photo", person.avatarUrl);
        }
        return storeNewContact(account, contact).deepCopy();
    }

    synchronized JsonObject contactByTel(Account account, String tel) {
        for (JsonObject contact : account.contacts) {
            if (hasTel(contact, tel)) {
                return contact.deepCopy();
            }
        }
        return null;
    }

    /**
     * Replaces the contact's fields with the sent ones, keeping lastInviteDate, which the server
     * keeps; null when there is no such contact.
     */
    synchronized JsonObject updateContact(Account account, String id, JsonObject sent) {
        for (int i = 0; i < account.contacts.size(); i++) {
            JsonObject stored = account.contacts.get(i);
            if (id.equals(stored.get("_id").getAsString())) {
                JsonObject contact = sent.deepCopy();
                contact.addProperty("_id", id);
                contact.add("createdAt", stored.get("createdAt"));
                contact.addProperty("updatedAt", now());
                contact.add("lastInviteDate", stored.get("lastInviteDate"));
                contact.addProperty("isJoined", isJoined(contact));
                account.contacts.set(i, contact);
                return contact.deepCopy();
            }
        }
        return null;
    }

    synchronized JsonObject deleteContact(Account account, String id) {
        for (Iterator<JsonObject> it = account.contacts.iterator(); it.hasNext(); ) {
            JsonObject contact = it.next();
            if (id.equals(contact.get("_id").getAsString())) {
                it.remove();
                return contact;
            }
        }
        return null;
    }

    // ---- device tokens ----

    synchronized JsonObject addDevice(Account account, String deviceToken, String source) {
        removeDevice(account, deviceToken, null);
        JsonObject device = new JsonObject();
        device.addProperty("devicetoken", deviceToken);
        device.addProperty("source", source);
        device.addProperty("createdAt", now());
        account.devices.add(device);
        return device.deepCopy();
    }

    /** Removes the device token (any source when source is null); returns how many went. */
    synchronized int removeDevice(Account account, String deviceToken, String source) {
        int removed = 0;
        for (Iterator<JsonObject> it = account.devices.iterator(); it.hasNext(); ) {
            JsonObject device = it.next();
            JsonElement deviceSource = device.get("source");
            if (device.get("devicetoken").getAsString().equals(deviceToken)
                    && (source == null || deviceSource != null && !deviceSource.isJsonNull()
                    && source.equals(deviceSource.getAsString()))) {
                it.remove();
                removed++;
            }
        }
        return removed;
    }

    // ---- calendars and events ----

    /** The calendar when it belongs to the account, else null. */
    synchronized Calendar calendar(Account account, String cid) {
        Calendar calendar = calendars.get(cid);
        return calendar != null && calendar.owner == account ? calendar : null;
    }

    /**
     * The calendar holding event id when the account is one of that event's invitees (by email),
     * else null: an invitee reaches the event under its creator's calendar id.
     */
    synchronized Calendar invitingCalendar(Account account, String cid, String id) {
        Calendar calendar = calendars.get(cid);
        JsonObject event = calendar == null ? null : calendar.events.get(id);
        return event != null && inviteeEmails(event).contains(key(account.email)) ? calendar : null;
    }

    private static long updatedAt(JsonObject event) {
        Date date = parse(event.get("updatedAt").getAsString());
        return date == null ? 0 : date.getTime();
    }

    private static boolean isDeleted(JsonObject event) {
        JsonElement deleted = event.get("isDeleted");
        return deleted != null && deleted.isJsonPrimitive() && deleted.getAsBoolean();
    }

    private static boolean synced(JsonObject event, boolean initialize, Date since) {
        return initialize ? !isDeleted(event) : since == null || updatedAt(event) >= since.getTime();
    }

    /**
     * initialize: every live event. Otherwise every event, deleted ones included, changed at or
     * after since (all of them when since is null). Oldest change first. The owner's "reminder"
     * calendar also brings the events of other accounts the owner is invited to, under their own
     * _cid; one the owner declined comes as deleted.
     */
    synchronized JsonArray events(Calendar calendar, boolean initialize, Date since) {
        List<JsonObject> selected = new ArrayList<JsonObject>();
        for (JsonObject event : calendar.events.values()) {
            if (synced(event, initialize, since)) {
                selected.add(event);
            }
        }
        if ("reminder".equals(calendar.json.get("name").getAsString())) {
            String email = calendar.owner.email;
            for (Calendar other : calendars.values()) {
                for (JsonObject event : other.events.values()) {
                    if (other.owner != calendar.owner && inviteeEmails(event).contains(key(email))) {
                        JsonObject invited = event.deepCopy();
                        if (declined(event, email)) {
                            invited.addProperty("isDeleted", true);
                        }
                        if (synced(invited, initialize, since)) {
                            selected.add(invited);
                        }
                    }
                }
            }
        }
        Collections.sort(selected, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(updatedAt(a), updatedAt(b));
            }
        });
        JsonArray result = new JsonArray();
        for (JsonObject event : selected) {
            result.add(event.deepCopy());
        }
        return result;
    }

    /** The live event, or null when it is missing or deleted. */
    synchronized JsonObject event(Calendar calendar, String id) {
        JsonObject event = calendar.events.get(id);
        return event == null || isDeleted(event) ? null : event.deepCopy();
    }

    private static JsonObject storable(JsonObject sent) {
        JsonObject event = sent.deepCopy();
        for (String field : DEVICE_ONLY_CARD_FIELDS) {
            event.remove(field);
        }
        return event;
    }

    private static Set<String> inviteeEmails(JsonObject event) {
        Set<String> emails = new LinkedHashSet<String>();
        JsonElement invitees = event.get("invitees");
        if (invitees != null && invitees.isJsonArray()) {
            for (JsonElement invitee : invitees.getAsJsonArray()) {
                if (invitee.isJsonObject()) {
                    for (String email : strings(invitee.getAsJsonObject(), "emails")) {
                        emails.add(key(email));
                    }
                }
            }
        }
        return emails;
    }

    private static List<JsonObject> invitees(JsonObject event) {
        List<JsonObject> result = new ArrayList<JsonObject>();
        JsonElement invitees = event.get("invitees");
        if (invitees != null && invitees.isJsonArray()) {
            for (JsonElement invitee : invitees.getAsJsonArray()) {
                if (invitee.isJsonObject()) {
                    result.add(invitee.getAsJsonObject());
                }
            }
        }
        return result;
    }

    private static boolean isDeclined(JsonObject invitee) {
        JsonElement status = invitee.get("status");
        return status != null && status.isJsonPrimitive() && DECLINED.equals(status.getAsString());
    }

    /** Whether the invitee with this email declined the event. */
    private static boolean declined(JsonObject event, String email) {
        for (JsonObject invitee : invitees(event)) {
            if (hasEmail(invitee, email) && isDeclined(invitee)) {
                return true;
            }
        }
        return false;
    }

    /** Sets lastInviteDate on each of the account's contacts that one of the invitees matches. */
    private static void markInvited(Account account, List<JsonObject> invitees, String now) {
        for (JsonObject contact : account.contacts) {
            for (JsonObject invitee : invitees) {
                if (samePerson(invitee, contact)) {
                    contact.addProperty("lastInviteDate", now);
                }
            }
        }
    }

    private void notifyInvitees(Account from, JsonObject event, Set<String> emails, String eventName) {
        for (String email : emails) {
            Account to = accounts.get(email);
            if (to != null && to != from) {
                notify(to, sender(from), eventName, event);
            }
        }
    }

    /**
     * Stores the sent card under a new _id with the server's times and creator; each invitee
     * with an account gets an "invite" notification, and the creator's contacts among the
     * invitees get lastInviteDate.
     */
    synchronized JsonObject createEvent(Account account, Calendar calendar, JsonObject sent) {
        JsonObject event = storable(sent);
        String now = now();
        String id = randomHex(12);
        event.addProperty("_id", id);
        event.addProperty("_cid", calendar.json.get("_id").getAsString());
        event.addProperty("createdAt", now);
        event.addProperty("updatedAt", now);
        event.addProperty("isDeleted", false);
        event.addProperty("_creatorId", account.id);
        event.add("creator", publicUser(account));
        if (!event.has("refer") || event.get("refer").isJsonNull()) {
            event.addProperty("refer", calendar.json.get("name").getAsString());
        }
        calendar.events.put(id, event);
        notifyInvitees(account, event, inviteeEmails(event), "invite");
        markInvited(account, invitees(event), now);
        return event.deepCopy();
    }

    /**
     * Replaces a live event with the sent card, keeping its id, calendar, creation time, creator
     * and the declines of the invitees who remain. New invitees get "invite" (and, when they are
     * the creator's contacts, lastInviteDate), remaining ones "update". Null when not found.
     */
    synchronized JsonObject updateEvent(Account account, Calendar calendar, String id, JsonObject sent) {
        JsonObject stored = calendar.events.get(id);
        if (stored == null || isDeleted(stored)) {
            return null;
        }
        JsonObject event = storable(sent);
        String now = now();
        event.addProperty("_id", id);
        event.add("_cid", stored.get("_cid"));
        event.add("createdAt", stored.get("createdAt"));
        event.addProperty("updatedAt", now);
        event.add("_creatorId", stored.get("_creatorId"));
        event.add("creator", stored.get("creator"));
        if (!event.has("refer") || event.get("refer").isJsonNull()) {
            event.add("refer", stored.get("refer"));
        }
        calendar.events.put(id, event);
        Set<String> before = inviteeEmails(stored);
        Set<String> added = new LinkedHashSet<String>();
        Set<String> kept = new LinkedHashSet<String>();
        for (String email : inviteeEmails(event)) {
            (before.contains(email) ? kept : added).add(email);
        }
        List<JsonObject> invitedNow = new ArrayList<JsonObject>();
        for (JsonObject invitee : invitees(event)) {
            JsonObject old = null;
            for (JsonObject candidate : invitees(stored)) {
                if (old == null && samePerson(invitee, candidate)) old = candidate;
            }
            if (old == null) {
                invitedNow.add(invitee);
            } else if (isDeclined(old)) {
                invitee.addProperty("status", DECLINED);
            }
        }
        if (isDeleted(event)) {
            notifyInvitees(account, event, before, "delete");
        } else {
            notifyInvitees(account, event, added, "invite");
            notifyInvitees(account, event, kept, "update");
            markInvited(account, invitedNow, now);
        }
        return event.deepCopy();
    }

    /**
     * Marks the event deleted (its invitees get "delete" the first time) and returns it; null
     * when there is no such event.
     */
    synchronized JsonObject deleteEvent(Account account, Calendar calendar, String id) {
        JsonObject event = calendar.events.get(id);
        if (event == null) {
            return null;
        }
        if (!isDeleted(event)) {
            event.addProperty("isDeleted", true);
            event.addProperty("updatedAt", now());
            notifyInvitees(account, event, inviteeEmails(event), "delete");
        }
        return event.deepCopy();
    }

    /**
     * An invitee's DELETE of another account's event: the event stays, the invitee's entry gets
     * "status": "declined" and the event a new updatedAt, so the creator's next sync brings it.
     * Returns the event as the invitee's own sync shows it from then on: deleted.
     */
    synchronized JsonObject declineEvent(Account account, Calendar calendar, String id) {
        JsonObject event = calendar.events.get(id);
        if (!isDeleted(event) && !declined(event, account.email)) {
            for (JsonObject invitee : invitees(event)) {
                if (hasEmail(invitee, account.email)) {
                    invitee.addProperty("status", DECLINED);
                }
            }
            event.addProperty("updatedAt", now());
        }
        JsonObject declined = event.deepCopy();
        declined.addProperty("isDeleted", true);
        return declined;
    }

    /** Every event (deleted ones included) in the account's calendars. */
    synchronized List<JsonObject> eventsOf(Account account) {
        List<JsonObject> result = new ArrayList<JsonObject>();
        for (JsonObject calendarJson : account.calendars) {
            for (JsonObject event : calendars.get(calendarJson.get("_id").getAsString()).events.values()) {
                result.add(event.deepCopy());
            }
        }
        return result;
    }

    // ---- uploads and pages ----

    synchronized String addUpload(String fileName, String contentType, byte[] data) {
        String id = randomHex(12);
        uploads.put(id, new Upload(fileName, contentType, data));
        return id;
    }

    synchronized Upload upload(String id) {
        return uploads.get(id);
    }

    synchronized void addPage(String url, String html) {
        pages.put(url, html);
    }

    synchronized String page(String url) {
        return pages.get(url);
    }

    synchronized List<String> pageUrls() {
        return new ArrayList<String>(pages.keySet());
    }
}
