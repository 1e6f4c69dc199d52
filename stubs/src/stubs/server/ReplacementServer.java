// Stand-in for the app's backend (not the real service): a small in-memory HTTP server for the app's REST calls and account pages.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Serves, on 127.0.0.1 only, the REST API of com.lanvaza.client.service.TodayApi and
 * UploadAvatarApi plus the sign-in and sign-up pages the app opens in a WebView. All data lives
 * in memory and comes from what clients sent. REST calls carry "Authorization: OAuth2 token";
 * the pages hand the token out as the cookie "token".
 */
public final class ReplacementServer {
    public static final int DEFAULT_PORT = 18321;

    private final HttpServer server;
    private final ExecutorService executor;
    private final Store store = new Store();

    private ReplacementServer(HttpServer server, ExecutorService executor) {
        this.server = server;
        this.executor = executor;
    }

    /**
     * Starts listening on 127.0.0.1; port 0 picks any free port (see port()).
     */
    public static ReplacementServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        ExecutorService executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "replacement-server");
                thread.setDaemon(true);
                return thread;
            }
        });
        final ReplacementServer replacement = new ReplacementServer(server, executor);
        server.createContext("/", replacement::handle);
        server.setExecutor(executor);
        server.start();
        return replacement;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:port, with no trailing slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- helpers for tests and runners ----

    /** The account with this email (any case), or null. */
    public Account findAccount(String email) {
        return store.find(email);
    }

    /** How many times GET /v3/user was answered for this email's account; 0 for none. */
    public int userFetchCount(String email) {
        Account account = store.find(email);
        return account == null ? 0 : account.userFetchCount();
    }

    /** Copies of every event in the account's calendars, deleted ones included; empty for none. */
    public List<JsonObject> events(String email) {
        Account account = store.find(email);
        return account == null ? new ArrayList<JsonObject>() : store.eventsOf(account);
    }

    /**
     * Adds a notification for toEmail's account as sent by fromEmail (its account when there is
     * one). eventName: "invite", "update" or "delete"; eventObj: the card JSON, may be null.
     * Returns a copy of the notification, or null when toEmail has no account.
     */
    public JsonObject addNotification(String toEmail, String fromEmail, String eventName, JsonObject eventObj) {
        return store.addNotification(toEmail, fromEmail, eventName, eventObj);
    }

    /**
     * Registers a page /v2/parse may read at this url. When the url points at this server
     * (127.0.0.1 or localhost and this port), the server also serves it at its path.
     */
    public void addPage(String url, String html) {
        store.addPage(url, html);
    }

    // ---- dispatch ----

    private void handle(HttpExchange exchange) {
        HttpCall call = new HttpCall(exchange);
        try {
            route(call, segments(exchange.getRequestURI().getPath()));
        } catch (Throwable e) {
            try {
                call.message(500, "server error: " + e);
            } catch (Throwable ignored) {
                // the answer was already under way
            }
        } finally {
            exchange.close();
        }
    }

    private static String[] segments(String path) {
        List<String> parts = new ArrayList<String>();
        if (path != null) {
            for (String part : path.split("/")) {
                if (!part.isEmpty()) {
                    parts.add(part);
                }
            }
        }
        return parts.toArray(new String[0]);
    }

    private void route(HttpCall call, String[] s) throws IOException {
        int n = s.length;
        if (n == 2 && "account".equals(s[0]) && ("signin".equals(s[1]) || "signup".equals(s[1]))) {
            account(call, "signup".equals(s[1]));
        } else if (n >= 2 && "v3".equals(s[0])) {
            switch (s[1]) {
                case "user":
                    if (n == 2) { user(call); return; }
                    break;
                case "services":
                    services(call, s);
                    return;
                case "notifications":
                    if (n <= 3) { notifications(call, n == 3 ? s[2] : null); return; }
                    break;
                case "weather":
                    if (n == 2) { weather(call); return; }
                    break;
                case "contacts":
                    if (n <= 3) { contacts(call, n == 3 ? s[2] : null); return; }
                    break;
                case "devicetokens":
                    if (n == 2) { deviceTokens(call); return; }
                    break;
                case "calendars":
                    if ((n == 4 || n == 5) && "events".equals(s[3])) { events(call, s[2], n == 5 ? s[4] : null); return; }
                    break;
                default:
                    break;
            }
            call.message(404, "not found");
        } else if (n == 2 && "v2".equals(s[0]) && "users".equals(s[1])) {
            updateUser(call);
        } else if (n == 2 && "v2".equals(s[0]) && "parse".equals(s[1])) {
            parse(call);
        } else if (n == 1 && "upload".equals(s[0])) {
            upload(call);
        } else if (n >= 2 && "files".equals(s[0])) {
            file(call, s[1]);
        } else {
            page(call);
        }
    }

    private Account user(HttpCall call, boolean cookieToo) {
        String header = call.header("Authorization");
        String prefix = "oauth2 ";
        if (header != null && header.toLowerCase(Locale.US).startsWith(prefix)) {
            Account account = store.accountForToken(header.substring(prefix.length()).trim());
            if (account != null) {
                return account;
            }
        }
        return cookieToo ? store.accountForToken(call.cookie("token")) : null;
    }

    /** The signed-in account, or null after answering 401. */
    private Account requireUser(HttpCall call) throws IOException {
        Account account = user(call, false);
        if (account == null) {
            call.message(401, "unauthorized");
        }
        return account;
    }

    private static boolean is(HttpCall call, String method) {
        return method.equals(call.method);
    }

    private static void notAllowed(HttpCall call) throws IOException {
        call.message(405, "method not allowed");
    }

    private static JsonObject ok(boolean ok) {
        JsonObject result = new JsonObject();
        result.addProperty("ok", ok);
        return result;
    }

    // ---- pages ----

    private void page(HttpCall call) throws IOException {
        if (!is(call, "GET") && !is(call, "HEAD")) {
            call.message(404, "not found");
            return;
        }
        if ("/".equals(call.path)) {
            Account account = store.accountForToken(call.cookie("token"));
            call.html(200, Pages.landing(account == null ? null : account.email()));
            return;
        }
        for (String url : store.pageUrls()) {
            if (call.path.equals(localPath(url, call))) {
                call.html(200, store.page(url));
                return;
            }
        }
        call.message(404, "not found");
    }

    /** The path of url when it points at this server, else null. */
    private String localPath(String url, HttpCall call) {
        try {
            URI uri = new URI(url);
            String host = uri.getHost();
            if (host == null) {
                return null;
            }
            int port = uri.getPort() == -1 ? 80 : uri.getPort();
            boolean local = port == port() && ("127.0.0.1".equals(host) || "localhost".equalsIgnoreCase(host))
                    || (host + ":" + port).equalsIgnoreCase(call.hostPort(port()));
            if (!local) {
                return null;
            }
            String path = uri.getRawPath();
            return path == null || path.isEmpty() ? "/" : path;
        } catch (URISyntaxException e) {
            return null;
        }
    }

    private void account(HttpCall call, boolean signUp) throws IOException {
        if (is(call, "GET") || is(call, "HEAD")) {
            call.html(200, Pages.accountForm(signUp, null, "", ""));
            return;
        }
        if (!is(call, "POST")) {
            notAllowed(call);
            return;
        }
        Map<String, String> form = call.form();
        String email = form.get("email") == null ? "" : form.get("email").trim();
        String password = form.get("password") == null ? "" : form.get("password");
        String name = form.get("name") == null ? "" : form.get("name").trim();
        Account account = null;
        String error;
        if (signUp) {
            if (email.isEmpty() || !email.contains("@")) {
                error = "Enter a valid email address.";
            } else if (password.isEmpty()) {
                error = "Enter a password.";
            } else if (name.isEmpty()) {
                error = "Enter your name.";
            } else {
                account = store.signUp(email, password, name);
                error = account == null ? "This email is already registered." : null;
            }
        } else {
            account = store.signIn(email, password);
            error = account == null ? "Wrong email or password." : null;
        }
        if (account == null) {
            call.html(200, Pages.accountForm(signUp, error, email, name));
            return;
        }
        String token = store.issueToken(account);
        call.redirect("http://" + call.hostPort(port()) + "/", "token=" + token + "; Path=/");
    }

    // ---- user ----

    private void user(HttpCall call) throws IOException {
        if (!is(call, "GET")) {
            notAllowed(call);
            return;
        }
        Account account = requireUser(call);
        if (account != null) {
            call.json(200, store.userResponse(account));
        }
    }

    private void updateUser(HttpCall call) throws IOException {
        if (!is(call, "PUT")) {
            notAllowed(call);
            return;
        }
        Account account = requireUser(call);
        if (account == null) {
            return;
        }
        call.json(200, store.updateUser(account, call.form()));
    }

    // ---- services ----

    private void services(HttpCall call, String[] s) throws IOException {
        int n = s.length;
        if (n == 3 && "all".equals(s[2])) {
            if (!is(call, "GET")) {
                notAllowed(call);
                return;
            }
            Account account = requireUser(call);
            if (account != null) {
                call.json(200, store.catalogue(account));
            }
        } else if (n == 3) {
            if (!is(call, "DELETE")) {
                notAllowed(call);
                return;
            }
            Account account = requireUser(call);
            if (account == null) {
                return;
            }
            JsonObject service = store.removeService(account, s[2]);
            if (service == null) {
                call.message(404, "no such service");
            } else {
                call.json(200, service);
            }
        } else if (n == 4 && "authorize".equals(s[3])) {
            // Opened in a WebView: the user comes from the header or from the sign-in cookie.
            if (!Store.isSubscribable(s[2])) {
                call.html(404, Pages.authorizeError("There is no service named " + s[2] + "."));
                return;
            }
            Account account = user(call, true);
            if (account == null) {
                call.html(401, Pages.authorizeError("Sign in first."));
                return;
            }
            call.html(200, Pages.authorize(s[2], store.authorizeState(account, s[2])));
        } else if (n == 5 && "authorize".equals(s[3]) && "confirm".equals(s[4])) {
            boolean connected = store.confirmAuthorize(call.query.get("state"), s[2]);
            call.redirect(connected ? "tb-today://connect/success" : "tb-today://connect/failure", null);
        } else {
            call.message(404, "not found");
        }
    }

    // ---- notifications ----

    private void notifications(HttpCall call, String id) throws IOException {
        Account account = requireUser(call);
        if (account == null) {
            return;
        }
        if (is(call, "GET") && id == null) {
            call.json(200, store.notifications(account));
        } else if (is(call, "PUT")) {
            boolean found = store.readNotifications(account, id);
            call.json(found ? 200 : 404, ok(found));
        } else if (is(call, "DELETE")) {
            boolean found = store.deleteNotifications(account, id);
            call.json(found ? 200 : 404, ok(found));
        } else {
            notAllowed(call);
        }
    }

    // ---- weather ----

    private static final String[][] SKIES = {
            {"clear sky", "01d"}, {"few clouds", "02d"}, {"scattered clouds", "03d"},
            {"broken clouds", "04d"}, {"light rain", "10d"}};

    private void weather(HttpCall call) throws IOException {
        if (!is(call, "GET")) {
            notAllowed(call);
            return;
        }
        double lat;
        double lon;
        try {
            lat = Double.parseDouble(call.query.get("lat"));
            lon = Double.parseDouble(call.query.get("lon"));
        } catch (RuntimeException e) {
            call.message(404, "no weather without lat and lon");
            return;
        }
        call.json(200, weather(lat, lon));
    }

    /**
     * Weather worked out from the coordinates alone: warmer near the equator, the sky picked
     * by the 0.1-degree cell, so a place always gets the same answer. The temperature goes out in
     * kelvin.
     */
    static JsonObject weather(double lat, double lon) {
        double temp = Math.round((28 - 0.5 * Math.abs(lat) + 4 * Math.sin(Math.toRadians(lon))) * 10) / 10.0;
        int sky = (int) Math.floorMod(Math.round(lat * 10) * 31 + Math.round(lon * 10), (long) SKIES.length);
        String description = SKIES[sky][0];
        String icon = SKIES[sky][1];
        if (temp < 0 && "10d".equals(icon)) {
            description = "light snow";
            icon = "13d";
        }
        JsonObject weather = new JsonObject();
        // in kelvin, as the app reads it
        weather.addProperty("temp", (float) (temp + 273.15));
        weather.addProperty("description", description);
        weather.addProperty("name", String.format(Locale.US, "%.2f, %.2f", lat, lon));
        weather.addProperty("icon", icon);
        return weather;
    }

    // ---- contacts ----

    private void contacts(HttpCall call, String id) throws IOException {
        Account account = requireUser(call);
        if (account == null) {
            return;
        }
        if (id == null && is(call, "GET")) {
            String email = call.query.get("email");
            String tel = call.query.get("tel");
            if (email != null || tel != null) {
                JsonObject contact = email != null ? store.contactByEmail(account, email) : store.contactByTel(account, tel);
                if (contact == null) {
                    call.message(404, "no such contact");
                } else {
                    call.json(200, contact);
                }
            } else {
                call.json(200, store.contacts(account));
            }
        } else if (id == null && is(call, "POST")) {
            JsonObject body = call.jsonBody();
            JsonElement sent = body == null ? null : body.get("contacts");
            if (sent == null || !sent.isJsonArray()) {
                call.message(422, "expected {contacts: [...]}");
                return;
            }
            call.json(200, store.createContacts(account, sent.getAsJsonArray()));
        } else if (id != null && is(call, "PUT")) {
            JsonObject body = call.jsonBody();
            if (body == null) {
                call.message(422, "expected a contact");
                return;
            }
            JsonObject contact = store.updateContact(account, id, body);
            if (contact == null) {
                call.message(404, "no such contact");
            } else {
                call.json(200, contact);
            }
        } else if (id != null && is(call, "DELETE")) {
            JsonObject contact = store.deleteContact(account, id);
            if (contact == null) {
                call.message(404, "no such contact");
            } else {
                call.json(200, contact);
            }
        } else {
            notAllowed(call);
        }
    }

    // ---- device tokens ----

    private void deviceTokens(HttpCall call) throws IOException {
        Account account = requireUser(call);
        if (account == null) {
            return;
        }
        if (is(call, "POST")) {
            JsonObject body = call.jsonBody();
            JsonElement token = body == null ? null : body.get("devicetoken");
            if (token == null || !token.isJsonPrimitive()) {
                call.message(422, "expected {devicetoken, source}");
                return;
            }
            JsonElement source = body.get("source");
            call.json(200, store.addDevice(account, token.getAsString(),
                    source == null || !source.isJsonPrimitive() ? null : source.getAsString()));
        } else if (is(call, "DELETE")) {
            String token = call.query.get("devicetoken");
            if (token != null) {
                store.removeDevice(account, token, call.query.get("source"));
            }
            call.json(200, ok(true));
        } else {
            notAllowed(call);
        }
    }

    // ---- events ----

    private void events(HttpCall call, String cid, String id) throws IOException {
        Account account = requireUser(call);
        if (account == null) {
            return;
        }
        Store.Calendar calendar = store.calendar(account, cid);
        // An invitee reaches another account's event under that account's calendar id: GET reads
        // it, DELETE declines it.
        boolean invited = calendar == null && id != null && (is(call, "GET") || is(call, "DELETE"));
        if (invited) {
            calendar = store.invitingCalendar(account, cid, id);
        }
        if (calendar == null) {
            call.message(404, "no such calendar");
            return;
        }
        if (id == null && is(call, "GET")) {
            boolean initialize = "true".equalsIgnoreCase(call.query.get("isInitialize"));
            call.json(200, store.events(calendar, initialize, Store.parse(call.query.get("updatedAt"))));
        } else if (id == null && is(call, "POST")) {
            JsonObject body = call.jsonBody();
            if (body == null) {
                call.message(422, "expected a card");
                return;
            }
            call.json(200, store.createEvent(account, calendar, body));
        } else if (id != null && is(call, "GET")) {
            // A missing or deleted event answers null, which the app shows as "does not exist".
            JsonObject event = store.event(calendar, id);
            call.json(200, event == null ? JsonNull.INSTANCE : event);
        } else if (id != null && is(call, "PUT")) {
            JsonObject body = call.jsonBody();
            if (body == null) {
                call.message(422, "expected a card");
                return;
            }
            JsonObject event = store.updateEvent(account, calendar, id, body);
            if (event == null) {
                call.message(404, "no such event");
            } else {
                call.json(200, event);
            }
        } else if (id != null && is(call, "DELETE")) {
            JsonObject event = invited ? store.declineEvent(account, calendar, id) : store.deleteEvent(account, calendar, id);
            if (event == null) {
                call.message(404, "no such event");
            } else {
                call.json(200, event);
            }
        } else {
            notAllowed(call);
        }
    }

    // ---- article parsing ----

    private void parse(HttpCall call) throws IOException {
        if (!is(call, "GET")) {
            notAllowed(call);
            return;
        }
        String url = call.query.get("url");
        String html = null;
        String host = null;
        if (url != null) {
            html = store.page(url);
            String path = localPath(url, call);
            if (html == null && "/".equals(path)) {
                html = Pages.landing(null);
            } else if (html == null && path != null) {
                for (String registered : store.pageUrls()) {
                    if (path.equals(localPath(registered, call))) {
                        html = store.page(registered);
                    }
                }
            }
            try {
                host = new URI(url).getHost();
            } catch (URISyntaxException ignored) {
                // no host to report
            }
        }
        // Nothing is fetched from outside: an unknown page gives "false" and the app loads it.
        String content = Pages.extractArticle(html);
        JsonObject result = new JsonObject();
        result.addProperty("content", content == null ? "false" : content);
        result.addProperty("host", host);
        result.addProperty("originUrl", url);
        call.json(200, result);
    }

    // ---- uploads ----

    private void upload(HttpCall call) throws IOException {
        if (!is(call, "POST")) {
            notAllowed(call);
            return;
        }
        if (requireUser(call) == null) {
            return;
        }
        HttpCall.Part file = null;
        for (HttpCall.Part part : call.multipart()) {
            if ("file".equals(part.name)) {
                file = part;
            }
        }
        if (file == null) {
            call.message(422, "expected a multipart part named file");
            return;
        }
        String fileName = file.fileName == null || file.fileName.isEmpty() ? "file" : file.fileName;
        String id = store.addUpload(fileName, file.contentType, file.data);
        String url = "http://" + call.hostPort(port()) + "/files/" + id + "/" + encode(fileName);
        JsonObject result = new JsonObject();
        result.addProperty("fileName", fileName);
        result.addProperty("downloadUrl", url);
        result.addProperty("thumbnailUrl", url);
        call.json(200, result);
    }

    private void file(HttpCall call, String id) throws IOException {
        Store.Upload upload = store.upload(id);
        if (!is(call, "GET") && !is(call, "HEAD")) {
            notAllowed(call);
        } else if (upload == null) {
            call.message(404, "no such file");
        } else {
            call.send(200, contentType(upload), upload.data);
        }
    }

    private static String contentType(Store.Upload upload) {
        if (upload.contentType != null && !upload.contentType.contains("*")) {
            return upload.contentType;
        }
        String name = upload.fileName.toLowerCase(Locale.US);
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".gif")) return "image/gif";
        if (name.endsWith(".webp")) return "image/webp";
        return "application/octet-stream";
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }
}
