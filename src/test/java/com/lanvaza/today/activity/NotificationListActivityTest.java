package com.lanvaza.today.activity;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanvaza.client.model.Card;
import com.lanvaza.client.model.Notification;
import com.lanvaza.today.AppTestBase;
import com.lanvaza.today.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationListActivityTest extends AppTestBase {

    @Before
    public void setUpPhotos() throws Exception {
        ContactListActivityTest.forgetFileProviderPaths();
    }

    private String token;

    /** The contents of the rows shown, newest first. */
    private static String shown(ListView list) {
        StringBuilder contents = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Notification notification = (Notification) list.getAdapter().getItem(i);
            contents.append(i == 0 ? "" : "|").append(notification.isRead ? "read " : "").append(notification.content);
        }
        return contents.toString();
    }

    private String onServer() {
        JsonElement notifications;
        try {
            notifications = ServerCalls.call(server, token, "GET", "/v3/notifications", null);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        StringBuilder contents = new StringBuilder();
        for (JsonElement element : notifications.getAsJsonArray()) {
            JsonObject notification = element.getAsJsonObject();
            contents.append(contents.length() == 0 ? "" : "|")
                    .append(notification.get("isRead").getAsBoolean() ? "read " : "")
                    .append(notification.get("content").getAsString());
        }
        return contents.toString();
    }

    /** The front of the row, once the screen has laid the list out. */
    private static View row(ListView list, int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.getChildAt(position).findViewById(R.id.front);
    }

    /** Drags the row's front view to the left past the point where it is let go as deleted. */
    private static void swipeLeft(View front) {
        long time = SystemClock.uptimeMillis();
        float[] xs = {300, 290, 250, 150, 80, 80};
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            front.dispatchTouchEvent(MotionEvent.obtain(time, time + 20 * i, action, xs[i], 30, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void showsMarksReadAndDeletesTheMessagesOfInvitations() throws Exception {
        token = signUpAndSync("me@example.com");
        String host = ServerCalls.signUp(server, "hana@example.com", "Hana");
        String calendar = server.findAccount("hana@example.com").calendarId("reminder");
        ServerCalls.call(server, host, "POST", "/v3/calendars/" + calendar + "/events", "{'content':'Team lunch',"
                + "'startAt':'2030-01-06T04:00:00.000Z','endAt':'2030-01-06T05:00:00.000Z',"
                + "'invitees':[{'fn':'Me','emails':['me@example.com']}]}");
        JsonObject review = new JsonObject();
        review.addProperty("content", "Review");
        Thread.sleep(5);
        server.addNotification("me@example.com", "hana@example.com", "update", review);
        Thread.sleep(5);
        server.addNotification("me@example.com", "hana@example.com", "delete", review);
        Thread.sleep(5);
        server.addNotification("me@example.com", "bo@example.com", "invite", review);

        ContactListActivity contacts = Robolectric.buildActivity(ContactListActivity.class).setup().get();
        ListView header = (ListView) contacts.findViewById(R.id.lv_notification);
        waitUntil("the messages", () -> header.getAdapter().getCount() == 3);
        assertEquals("bo@example.com invited you to \"Review\"|Hana cancelled \"Review\"|Hana updated \"Review\"", shown(header));

        // A message of a cancelled event opens nothing; the others open their event.
        row(header, 1).performClick();
        assertNull(shadowOf(contacts).getNextStartedActivity());
        waitUntil("the header without the read one", () -> shown(header).endsWith("Hana invited you to \"Team lunch\""));
        row(header, 2).performClick();
        Intent open = shadowOf(contacts).getNextStartedActivity();
        assertEquals(ShowEventActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Team lunch", ((Card) open.getSerializableExtra("extra_event")).content);
        waitUntil("both read on the server", () -> onServer().equals("bo@example.com invited you to \"Review\"|"
                + "read Hana cancelled \"Review\"|Hana updated \"Review\"|read Hana invited you to \"Team lunch\""));

        contacts.findViewById(R.id.tv_view_all_notification).performClick();
        NotificationListActivity all = Robolectric.buildActivity(NotificationListActivity.class,
                shadowOf(contacts).getNextStartedActivity()).setup().get();
        ListView list = (ListView) all.findViewById(R.id.notifications);
        waitUntil("all messages", () -> list.getAdapter().getCount() == 4);

        shadowOf(all).clickMenuItem(android.view.Menu.FIRST);
        String allRead = "read bo@example.com invited you to \"Review\"|read Hana cancelled \"Review\"|"
                + "read Hana updated \"Review\"|read Hana invited you to \"Team lunch\"";
        waitUntil("all read", () -> shown(list).equals(allRead) && onServer().equals(allRead));

        swipeLeft(row(list, 1));
        String oneDeleted = allRead.replace("read Hana cancelled \"Review\"|", "");
        waitUntil("one deleted", () -> shown(list).equals(oneDeleted) && onServer().equals(oneDeleted));

        shadowOf(all).clickMenuItem(android.view.Menu.FIRST + 1);
        waitUntil("none left", () -> list.getAdapter().getCount() == 0 && onServer().isEmpty());
        assertTrue(all.findViewById(R.id.empty).isShown());
    }

    @Test
    public void aMessageGoneFromTheServerIsStillReadHereAndTheFailureShown() throws Exception {
        token = signUpAndSync("me@example.com");
        JsonObject review = new JsonObject();
        review.addProperty("content", "Review");
        String gone = server.addNotification("me@example.com", "hana@example.com", "update", review).get("_id").getAsString();
        ContactListActivity contacts = Robolectric.buildActivity(ContactListActivity.class).setup().get();
        ListView header = (ListView) contacts.findViewById(R.id.lv_notification);
        waitUntil("the message", () -> header.getAdapter().getCount() == 1);
        // Deleted on another device meanwhile.
        ServerCalls.call(server, token, "DELETE", "/v3/notifications/" + gone, null);

        row(header, 0).performClick();
        waitUntil("the failure shown", () -> contacts.getString(R.string.msg_network_error).equals(ShadowToast.getTextOfLatestToast()));
        waitUntil("the message read here", () -> header.getAdapter().getCount() == 0);
    }
}
