/*
 * Connects Robolectric tests to a local replacement server and a fresh database. Before each test,
 * it clears static singletons by reflection, starts the server, points the api_server preference
 * and the REST client at it, and builds a new sync helper; after each test, it stops the server.
 * Subclasses can sign up over HTTP, call the REST API as another client of the account, run
 * services the app has queued, and poll the main looper until a condition holds. A photo server
 * that holds back its answers lets tests check image loading into reused adapter rows.
 */
package com.lanvaza.today;

import android.app.Service;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lanvaza.client.TodayRestClient;
import com.lanvaza.data.DataProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import stubs.server.ReplacementServer;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test gets its own replacement server on a free port of 127.0.0.1, with the app's server
 * setting pointed at it. The app's singletons that outlive one Robolectric application are
 * dropped first, so each test starts from a new database and a new sync helper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** The services created in this test, one of each class. */
    private static final Map<Class<? extends Service>, ServiceController<? extends Service>> STARTED_SERVICES =
            new HashMap<Class<? extends Service>, ServiceController<? extends Service>>();

    /**
     * Started in startServer on a free port and stopped in stopServer; subclasses use it for its
     * base URL.
     */
    protected ReplacementServer server;

    @Before
    public void startServer() throws Exception {
        // These statics are cleared before anything else, so the getters used below and in tests
        // build new instances for this test's application.
        setStatic(DataProvider.class, "mDBHelper", null);
        setStatic(SyncHelper.class, "SYNC_HELPER", null);
        // A new false flag means a sync that an earlier test left marked as running cannot block
        // this one.
        setStatic(SyncHelper.class, "IS_SYNC", new java.util.concurrent.atomic.AtomicBoolean(false));
        // FileProvider keeps the folders of the first application it served
        setStatic(FileProvider.class, "sCache", new HashMap<String, Object>());
        // Service controllers from an earlier test belong to that test's application, so they are
        // dropped.
        STARTED_SERVICES.clear();
        // Port 0 lets the system pick a free port.
        server = ReplacementServer.start(0);
        // The preference is written before refreshApiConfig so the refreshed client config can
        // pick up this server's URL.
        MainApp.PREF_UTIL.putString("api_server", server.baseUrl());
        TodayRestClient.refreshApiConfig();
        // The sync helper is built last, after the database, flags and config are reset, so it
        // works against this test's server.
        MainApp.SYNC_HELPER = SyncHelper.getInstance(MainApp.CONTEXT);
    }

    /**
     * Tests and the app take "today" more than once: a test that would start in the last minute
     * and a half before local midnight waits for the new day instead of running across it.
     */
    @Before
    public void notAcrossMidnight() throws InterruptedException {
        long now = System.currentTimeMillis();
        // getDateEnd gives the last millisecond of today, so adding 1 gives next midnight and left
        // is the time until then. For example, 60 s before midnight gives left 60000, which is
        // under 90000, so the test sleeps 61 s.
        long left = com.lanvaza.util.DateUtil.getDateEnd(new java.util.Date(now)).getTime() + 1 - now;
        if (left < 90000) {
            // The extra second makes sure the test starts past midnight.
            Thread.sleep(left + 1000);
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Signs up on the server's sign-up page (a plain form POST), stores the token as LoginActivity
     * does and lets the app's own sync fetch the user and the calendars. Returns the token.
     */
    protected String signUpAndSync(String email) throws IOException {
        // Waits for both calendar ids as well as an idle sync, so a check made before the sync has
        // begun cannot pass early.
        String token = signUp(email);
        MainApp.SYNC_HELPER.startSync();
        waitUntil("the first sync", () -> !MainApp.SYNC_HELPER.isSyncing()
                && !MainApp.PREF_UTIL.getString("reminder_calendar_id", "").isEmpty()
                && !MainApp.PREF_UTIL.getString("task_calendar_id", "").isEmpty());
        return token;
    }

    /**
     * Signs up on the server's sign-up page (a plain form POST) and stores the token as
     * LoginActivity does, with no sync. Returns the token.
     */
    protected String signUp(String email) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "/account/signup").openConnection();
        // Redirects are not followed, so the 3xx answer and its Set-Cookie header stay readable.
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            // Only the email needs encoding; the fixed password and name contain no reserved
            // characters.
            out.write(("email=" + URLEncoder.encode(email, "UTF-8") + "&password=secret&name=Tester").getBytes("UTF-8"));
        }
        // A successful sign-up is a redirect that sets a token cookie; any other status, or any
        // other cookie, counts as a failure.
        String cookie = connection.getResponseCode() / 100 == 3 ? connection.getHeaderField("Set-Cookie") : null;
        if (cookie == null || !cookie.startsWith("token=")) {
            throw new IOException("sign-up of " + email + " failed");
        }
        // The token is the cookie value up to the first ';'; for example, "token=abc; Path=/"
        // gives "abc".
        String token = cookie.substring("token=".length(), cookie.indexOf(';'));
        // The token is stored under the same key LoginActivity uses and set on the REST client, so
        // the app's own requests carry it without a sync.
        MainApp.PREF_UTIL.putString("access_token_v2", token);
        TodayRestClient.getInstance().setAccessToken(token);
        return token;
    }

    /**
     * A REST call to the server as another client of the account would make it: method, path,
     * the token for "Authorization: OAuth2", a JSON body or null. Returns the answer's body.
     */
    protected String call(String method, String path, String token, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "OAuth2 " + token);
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes("UTF-8"));
            }
        }
        int status = connection.getResponseCode();
        // Error answers are read from the error stream, which may be null; the loop checks for
        // that.
        java.io.InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at end of stream, which the > 0 test stops on.
        for (int n; in != null && (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        connection.disconnect();
        // Any 4xx or 5xx fails the call, with method, path, status and body in the message.
        if (status >= 400) {
            throw new IOException(method + " " + path + ": " + status + " " + body.toString("UTF-8"));
        }
        return body.toString("UTF-8");
    }

    /**
     * Runs each service the app has started, as the system would: created once, then handed each
     * intent. An IntentService does its work on its own thread, one intent after another, so wait
     * for the effect.
     */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() {
        Intent intent;
        // Loops until the shadow application has no queued start left, so a service started while
        // another one runs is handled in the same call.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                // One controller per service class per test, so onCreate runs once and later
                // intents go to the same instance.
                ServiceController<? extends Service> service = STARTED_SERVICES.get(type);
                if (service == null) {
                    service = Robolectric.buildService(type, intent).create();
                    STARTED_SERVICES.put(type, service);
                }
                service.withIntent(intent).startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                // A queued intent naming a class that cannot be loaded is a setup error, not a
                // test failure.
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs the main looper until the condition holds, while background threads do their work. */
    public static void waitUntil(String what, Condition condition) {
        // Waits at most 30 seconds, polling every 20 ms.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            // Idling the main looper each round delivers callbacks posted by background threads,
            // which the condition may depend on.
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // A last idle runs whatever the final step posted before the test carries on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Serves a small PNG on 127.0.0.1 at any path, each answer held until release is counted
     * down. Stop it with stop(0).
     */
    public static HttpServer photoServer(CountDownLatch release) throws IOException {
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // An 8 by 8 black RGB image, encoded once and sent as the body of every answer.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 picks a free port, and a backlog of 0 takes the system default.
        HttpServer photos = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        photos.createContext("/", exchange -> {
            try {
                // Each answer blocks here until the latch reaches zero, so the test decides when
                // the photo arrives.
                release.await();
            } catch (InterruptedException e) {
                // On interrupt, the flag is restored and the photo is sent at once.
                Thread.currentThread().interrupt();
            }
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                png.writeTo(out);
            }
        });
        photos.start();
        return photos;
    }

    /**
     * Binds the adapter's row 0, whose photo the photo server holds back, reuses that row for
     * row 1, then lets the photo come: row 1's avatar must stay as it was bound.
     */
    public static void assertReusedRowKeepsItsAvatar(BaseAdapter adapter, CountDownLatch release)
            throws InterruptedException {
        // Row 0 starts its photo load into this view, then row 1 is bound into the same view, as a
        // ListView does with a recycled row.
        View row = adapter.getView(0, null, null);
        adapter.getView(1, row, null);
        Drawable bound = ((ImageView) row.findViewById(R.id.avatar)).getDrawable();
        // Releasing the photo only after the rebind lets the load for row 0 finish late.
        release.countDown();
        // The sleep gives the loader's thread time to fetch the photo; idle then runs what that
        // thread posted to the main thread.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        // The same drawable object means the late photo for row 0 was not applied to the reused
        // row.
        assertSame(bound, ((ImageView) row.findViewById(R.id.avatar)).getDrawable());
    }

    /**
     * The condition waitUntil polls, usually given as a lambda.
     */
    public interface Condition {
        boolean holds();
    }

    /**
     * Writes a static field whatever its access modifier; a null value clears it.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
