/*
 * Tests sign-up and sign-in, which take place in the login screen's WebView. BrowserPlayer loads
 * the page the app points that view at, submits the page's forms to the test server, and loads
 * whatever address the app's client takes over next. openFromWelcome sets the shared controller,
 * login and browser fields, so each test calls it before submit or waitForNextScreen. On success
 * the app stores the token and user, downloads cards and starts the calendar pick screen. The
 * failure tests stop the server at different points and check what the login screen offers.
 */
package com.lanvaza.today.activity;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanvaza.client.model.Card;
import com.lanvaza.client.model.User;
import com.lanvaza.client.model.convert.GsonProvider;
import com.lanvaza.data.CardDataHelper;
import com.lanvaza.today.AppTestBase;
import com.lanvaza.today.BrowserPlayer;
import com.lanvaza.today.ContextUtil;
import com.lanvaza.today.MainApp;
import com.lanvaza.today.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Date;

import stubs.server.Account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTestBase {

    /**
     * Kept so a test can drive lifecycle steps after setup.
     */
    private ActivityController<LoginActivity> controller;
    private LoginActivity login;
    private BrowserPlayer browser;

    /** Taps the Welcome button and opens the page of the LoginActivity it starts. */
    private String openFromWelcome(int buttonId) throws IOException {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(buttonId).performClick();
        // Built from the intent the welcome button started, so LoginActivity sees which button was
        // pressed.
        controller = Robolectric.buildActivity(LoginActivity.class, shadowOf(welcome).getNextStartedActivity()).setup();
        login = controller.get();
        browser = new BrowserPlayer((WebView) login.findViewById(R.id.webView));
        // Returns null when the page cannot be loaded, as the unreachable-server test checks.
        return browser.loadAppUrl();
    }

    /** Submits the page's form; when the app's client takes the next address over, loads it. */
    private String submit(String page, String... fields) throws IOException {
        String answer = browser.submitForm(page, browser.lastUrl(), BrowserPlayer.fields(fields));
        // A null answer means the app's client took the next address over, so the app's URL is
        // loaded to follow it.
        return answer != null ? answer : browser.loadAppUrl();
    }

    private Intent waitForNextScreen() {
        // Peeking does not use up the intent, so the following get still returns it.
        waitUntil("the next screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    @Test
    public void signUpSavesTheTokenAndUserThenOpensTheCalendarPick() throws Exception {
        String page = openFromWelcome(R.id.welcome_sign_up);
        assertTrue(browser.lastUrl().endsWith("/account/signup"));
        submit(page, "name", "Ada", "email", "ada@example.com", "password", "pw");

        assertEquals(PickLocalCalActivity.class.getName(), waitForNextScreen().getComponent().getClassName());
        Account account = server.findAccount("ada@example.com");
        // The account's first token is the one made by sign-up.
        assertEquals(account.tokens().get(0), MainApp.PREF_UTIL.getString("access_token_v2"));
        assertEquals("ada@example.com", ((User) MainApp.PREF_UTIL.getObject("user", User.class)).email);
        assertTrue(login.isFinishing());
    }

    @Test
    public void signInStoresTheInitialEventsOfEachCalendar() throws Exception {
        String token = ServerCalls.signUp(server, "bob@example.com", "Bob");
        Account account = server.findAccount("bob@example.com");
        String reminder = createEvent(token, account.calendarId("reminder"), "Dentist");
        String task = createEvent(token, account.calendarId("task"), "Buy milk");

        String page = openFromWelcome(R.id.welcome_login_in);
        assertTrue(browser.lastUrl().endsWith("/account/signin"));
        submit(page, "email", "bob@example.com", "password", "secret");

        assertEquals(PickLocalCalActivity.class.getName(), waitForNextScreen().getComponent().getClassName());
        // Index 1, because sign-up made token 0 and this sign-in made token 1.
        assertEquals(account.tokens().get(1), MainApp.PREF_UTIL.getString("access_token_v2"));
        CardDataHelper cards = new CardDataHelper(login);
        // The cards can land after the next screen has started, so the local store is polled for
        // both ids.
        waitUntil("the initial events stored", () -> cards.query(reminder) != null && cards.query(task) != null);
        assertEquals("Dentist", cards.query(reminder).content);
        assertEquals("Buy milk", cards.query(task).content);
    }

    @Test
    public void refusedPagesLeaveTheUserOnLoginWithoutToken() throws Exception {
        ServerCalls.signUp(server, "cy@example.com", "Cy");

        String page = openFromWelcome(R.id.welcome_login_in);
        submit(page, "email", "cy@example.com", "password", "wrong");
        assertStillSignedOut();

        page = openFromWelcome(R.id.welcome_sign_up);
        // Signing up again with an address already taken must be refused as well.
        submit(page, "name", "Cy", "email", "cy@example.com", "password", "other");
        assertStillSignedOut();
    }

    private void assertStillSignedOut() {
        // Idling first runs any pending main-thread work, so a missing next activity means none
        // was started.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
        assertFalse(ContextUtil.isLogin());
        // A user fetch count of zero shows the app never went on to fetch the user.
        assertEquals(0, server.findAccount("cy@example.com").userFetchCount());
    }

    @Test
    public void unreachableServerShowsTheNetworkMessage() throws Exception {
        // Stopping the server before the first load makes that load fail.
        server.stop();
        assertNull(openFromWelcome(R.id.welcome_login_in));

        View infoBar = login.findViewById(R.id.info_bar);
        assertEquals(View.VISIBLE, infoBar.getVisibility());
        assertEquals(login.getString(R.string.pls_check_network_connnect),
                ((TextView) infoBar.findViewById(R.id.info)).getText().toString());
        assertEquals(View.INVISIBLE, login.findViewById(R.id.webView).getVisibility());
        assertFalse(ContextUtil.isLogin());
    }

    @Test
    public void aFailedUserFetchOffersTryAgain() throws Exception {
        ServerCalls.signUp(server, "di@example.com", "Di");
        String page = openFromWelcome(R.id.welcome_login_in);
        // Submitted directly rather than through submit, so the app's next address is loaded only
        // after the server stops.
        browser.submitForm(page, browser.lastUrl(), BrowserPlayer.fields("email", "di@example.com", "password", "secret"));
        // The connection drops right after the sign-in.
        server.stop();
        browser.loadAppUrl();
        waitUntil("try again", () -> login.findViewById(R.id.try_again).getVisibility() == View.VISIBLE);
        // Once try again shows, the progress bar is gone.
        assertEquals(View.GONE, login.findViewById(R.id.progressbar).getVisibility());
    }

    @Test
    public void leavingBeforeTheDownloadedCardsArriveOffersTryAgainOnReturn() throws Exception {
        ServerCalls.signUp(server, "di@example.com", "Di");
        submit(openFromWelcome(R.id.welcome_login_in), "email", "di@example.com", "password", "secret");
        // The cards are downloaded; the screen goes off before the main thread gets them.
        Field download = LoginActivity.class.getDeclaredField("syncSubscription");
        download.setAccessible(true);
        // Polls every 20 ms for up to 30 s, failing with the message "the download" if the field
        // stays null.
        for (long end = System.currentTimeMillis() + 30000; download.get(login) == null; Thread.sleep(20)) {
            assertTrue("the download", System.currentTimeMillis() < end);
        }
        // The full lifecycle round trip takes the screen off and back while the downloaded cards
        // are pending, so on return the screen must offer try again.
        controller.pause().stop().restart().resume();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, login.findViewById(R.id.try_again).getVisibility());
        login.findViewById(R.id.try_again).performClick();
        assertEquals(PickLocalCalActivity.class.getName(), waitForNextScreen().getComponent().getClassName());
    }

    /** Adds an event to the calendar as the app sends one; returns its id. */
    private String createEvent(String token, String cid, String content) throws IOException {
        // An hour-long card starting now (3600 * 1000 ms), serialized with the app's Gson setup;
        // the response's _id field is the new event's id.
        Card card = new Card();
        card.content = content;
        card.startAt = new Date();
        card.endAt = new Date(card.startAt.getTime() + 3600 * 1000);
        return ServerCalls.call(server, token, "POST", "/v3/calendars/" + cid + "/events",
                GsonProvider.getInstance().toJson(card)).getAsJsonObject().get("_id").getAsString();
    }
}
