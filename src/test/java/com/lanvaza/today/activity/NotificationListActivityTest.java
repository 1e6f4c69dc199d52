/*
 * Tests the notification lists against the test server: the header list on ContactListActivity and
 * the full NotificationListActivity. Messages are compared as strings of content joined by bars,
 * with read ones prefixed by "read ". shown builds that string from an adapter and onServer from
 * the server's JSON, so one expected string checks both sides. The @Before method signs in and
 * keeps the token that onServer uses. Touch tests send synthetic MotionEvents to a row's front
 * view and advance the main looper so animations finish.
 */
package com.lanvaza.today.activity;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanvaza.client.model.Card;
import com.lanvaza.client.model.Notification;
import com.lanvaza.client.model.Sender;
import com.lanvaza.today.AppTestBase;
import com.lanvaza.today.MainApp;
import com.lanvaza.today.R;
import com.lanvaza.today.adapter.NotificationAdapter;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class NotificationListActivityTest extends AppTestBase {

    /**
     * Set by signIn before each test and used by onServer.
     */
    private String token;
    private ContactListActivity contacts;
    private ListView header;

    @Before
    public void signIn() throws Exception {
        token = signUpAndSync("me@example.com");
    }

    private void openContacts(int messages) {
        contacts = Robolectric.buildActivity(ContactListActivity.class).setup().get();
        header = (ListView) contacts.findViewById(R.id.lv_notification);
        // Waits for an exact count, since the list fills only after the fetch.
        waitUntil("the messages", () -> header.getAdapter().getCount() == messages);
    }

    /** The messages shown, newest first, as onServer() gives them. */
    private static String shown(ListView list) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Notification message = (Notification) list.getAdapter().getItem(i);
            shown.add((message.isRead ? "read " : "") + message.content);
        }
        return String.join("|", shown);
    }

    private String onServer() {
        List<String> messages = new ArrayList<>();
        try {
            // Kept in the server's order, so matching shown also checks the list's order.
            for (JsonElement message : ServerCalls.call(server, token, "GET", "/v3/notifications", null).getAsJsonArray()) {
                JsonObject m = message.getAsJsonObject();
                messages.add((m.get("isRead").getAsBoolean() ? "read " : "") + m.get("content").getAsString());
            }
        } catch (IOException e) {
            // Rethrown unchecked so onServer can be called inside waitUntil lambdas.
            throw new IllegalStateException(e);
        }
        return String.join("|", messages);
    }

    /** The front of the row, once the screen has laid the list out. */
    private static View row(ListView list, int position) {
        // 100 ms of looper time lets the list lay out its rows; without it getChildAt could return
        // null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.getChildAt(position).findViewById(R.id.front);
    }

    /** Drags the row's front to the left, past the point where letting go deletes it. */
    private static void swipeLeft(View front) {
        long time = SystemClock.uptimeMillis();
        // x goes from 300 to 80, a 220-pixel drag to the left; the last point repeats for the
        // release.
        float[] xs = {300, 290, 250, 150, 80, 80};
        for (int i = 0; i < xs.length; i++) {
            // The first event is DOWN and the last UP, with MOVE between, each 20 ms apart at y
            // 30.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            front.dispatchTouchEvent(MotionEvent.obtain(time, time + 20 * i, action, xs[i], 30, 0));
        }
        // Two seconds lets the slide-out and the delete run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void theNewestMessagesShowFirstAndAreReadDeletedAndCleared() throws Exception {
        // A second account whose event invites the signed-in user, which puts a fourth, older
        // message on the server.
        String host = ServerCalls.signUp(server, "hana@example.com", "Hana");
        ServerCalls.call(server, host, "POST", "/v3/calendars/" + server.findAccount("hana@example.com").calendarId("reminder")
                + "/events", "{'content':'Lunch','startAt':'2030-01-06T04:00:00.000Z','endAt':'2030-01-06T05:00:00.000Z',"
                + "'invitees':[{'fn':'Me','emails':['me@example.com']}]}");
        JsonObject review = new JsonObject();
        review.addProperty("content", "Review");
        // Sleeps give each message a distinct time: the invite is added last, so it shows first.
        for (String[] sent : new String[][]{{"hana@example.com", "update"}, {"hana@example.com", "delete"}, {"bo@example.com", "invite"}}) {
            Thread.sleep(5);
            server.addNotification("me@example.com", sent[0], sent[1], review);
        }
        openContacts(3);
        // Only three of the four messages show; after one is read below, the oldest one fills the
        // last place.
        assertEquals("bo@example.com invited you to \"Review\"|Hana cancelled \"Review\"|Hana updated \"Review\"", shown(header));

        // A message of a cancelled event opens nothing; the others open their event.
        row(header, 1).performClick();
        // The message about the cancelled event starts no activity.
        assertNull(shadowOf(contacts).getNextStartedActivity());
        waitUntil("the read one gone from the header", () -> shown(header).endsWith("|Hana invited you to \"Lunch\""));
        row(header, 2).performClick();
        Intent open = shadowOf(contacts).getNextStartedActivity();
        assertEquals(ShowEventActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Lunch", ((Card) open.getSerializableExtra("extra_event")).content);
        // Reading does not reorder anything; only the two tapped messages carry the prefix.
        String twoRead = "bo@example.com invited you to \"Review\"|read Hana cancelled \"Review\"|Hana updated \"Review\"|"
                + "read Hana invited you to \"Lunch\"";
        waitUntil("both read on the server", () -> onServer().equals(twoRead));

        contacts.findViewById(R.id.tv_view_all_notification).performClick();
        NotificationListActivity all = Robolectric.buildActivity(NotificationListActivity.class,
                shadowOf(contacts).getNextStartedActivity()).setup().get();
        ListView list = (ListView) all.findViewById(R.id.notifications);
        // The full list shows all four messages, in the same order as the server.
        waitUntil("all messages", () -> shown(list).equals(twoRead));

        // Menu.FIRST marks everything read and Menu.FIRST + 1 clears the list, as the results
        // below show.
        shadowOf(all).clickMenuItem(Menu.FIRST);
        // The regex adds the prefix before the two messages still unread, each at the start or
        // right after a bar.
        String allRead = twoRead.replaceAll("(^|\\|)(bo|Hana u)", "$1read $2");
        waitUntil("all read", () -> shown(list).equals(allRead) && onServer().equals(allRead));

        // Row 1 is the cancelled-event message.
        swipeLeft(row(list, 1));
        String oneDeleted = allRead.replace("read Hana cancelled \"Review\"|", "");
        waitUntil("one deleted", () -> shown(list).equals(oneDeleted) && onServer().equals(oneDeleted));

        shadowOf(all).clickMenuItem(Menu.FIRST + 1);
        waitUntil("none left", () -> list.getAdapter().getCount() == 0 && onServer().isEmpty());
    }

    @Test
    public void aRowTouchedAgainAsItSpringsBackTakesTheTouch() throws Exception {
        JsonObject review = new JsonObject();
        review.addProperty("content", "Review");
        server.addNotification("me@example.com", "hana@example.com", "update", review);
        openContacts(1);
        View front = row(header, 0);
        // The first DOWN, MOVE and UP make a 50-pixel drag, too short to delete.
        long time = SystemClock.uptimeMillis();
        // A short drag, let go: the row springs back.
        front.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 300, 30, 0));
        front.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, 250, 30, 0));
        front.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, 250, 30, 0));
        // Touched again meanwhile, and moved once it is back.
        front.dispatchTouchEvent(MotionEvent.obtain(time + 60, time + 60, MotionEvent.ACTION_DOWN, 300, 30, 0));
        // A second DOWN arrives at 60 ms while the row springs back; after one second of looper
        // time the later MOVE and CANCEL must leave it at rest.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        time = SystemClock.uptimeMillis();
        front.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 250, 30, 0));
        front.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_CANCEL, 250, 30, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Within half a pixel of zero, and still listed, so the row neither moved nor was deleted.
        assertEquals(0, front.getTranslationX(), 0.5f);
        assertEquals(1, header.getAdapter().getCount());
    }

    @Test
    public void aRowReusedForASenderWithoutPhotoKeepsTheirLetter() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        HttpServer photos = photoServer(release);
        try {
            // One sender has a photo whose answer is held by the latch and the other has none; the
            // shared helper checks that the reused row keeps the letter rather than the late
            // photo.
            Notification withPhoto = new Notification();
            withPhoto.sender = new Sender();
            withPhoto.sender.name = "Hana";
            withPhoto.sender.avatarUrl = "http://127.0.0.1:" + photos.getAddress().getPort() + "/hana.png";
            Notification withoutPhoto = new Notification();
            withoutPhoto.sender = new Sender();
            withoutPhoto.sender.name = "Bo";
            NotificationAdapter adapter = new NotificationAdapter(MainApp.CONTEXT);
            adapter.replaceAll(Arrays.asList(withPhoto, withoutPhoto));
            // Scrolled on while Hana's photo loads, the row shows Bo's letter.
            assertReusedRowKeepsItsAvatar(adapter, release);
        } finally {
            photos.stop(0);
        }
    }

    @Test
    public void aMessageGoneFromTheServerIsStillReadHereAndTheFailureShown() throws Exception {
        JsonObject review = new JsonObject();
        review.addProperty("content", "Review");
        // The message's server id lets the test delete it behind the app's back.
        String gone = server.addNotification("me@example.com", "hana@example.com", "update", review).get("_id").getAsString();
        openContacts(1);
        // Deleted on another device meanwhile.
        ServerCalls.call(server, token, "DELETE", "/v3/notifications/" + gone, null);

        row(header, 0).performClick();
        // The failed read shows as a toast with the network error text.
        waitUntil("the failure shown", () -> contacts.getString(R.string.msg_network_error).equals(ShadowToast.getTextOfLatestToast()));
        // Even though the server call fails, the message counts as read here and leaves the
        // header.
        waitUntil("the message read here", () -> header.getAdapter().getCount() == 0);
    }
}
