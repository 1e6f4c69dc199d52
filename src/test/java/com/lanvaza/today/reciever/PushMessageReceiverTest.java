/*
 * Checks push registration and push message display for both push receivers against the
 * replacement server. A Baidu-style message is sent while signed out and must show nothing. After
 * sign-up, startWork registers a Baidu id, and a Xiaomi registration adds a second id; both must
 * reach the account's device tokens in that order. Messages in each receiver's format are then
 * delivered as package-scoped broadcasts, and the notification's tag, text and back stack are
 * checked. A later message for the same event must replace the shown one.
 */
package com.lanvaza.today.reciever;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lanvaza.today.AppTestBase;
import com.lanvaza.today.MainApp;
import com.lanvaza.today.R;
import com.lanvaza.today.activity.ContactListActivity;
import com.lanvaza.today.activity.HomeActivity;
import com.lanvaza.util.NotificationUtil;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Both push receivers: registration reaches the server, and each one's message form becomes the
 * notification that opens the notification list.
 */
public class PushMessageReceiverTest extends AppTestBase {

    /**
     * The description becomes the notification text, and custom_content._objectId becomes the
     * notification tag ("ev1").
     */
    private static final String BAIDU_MESSAGE = "{\"description\":\"Bob invited you to Lunch\","
            + "\"custom_content\":{\"_objectId\":\"ev1\",\"action\":\"invite\"}}";

    @Test
    public void registersTheDeviceAndShowsEachReceiversMessages() throws Exception {
        Context context = MainApp.CONTEXT;
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // signed out: a message shows nothing
        send(new Intent("com.baidu.android.pushservice.action.MESSAGE").putExtra("message_string", BAIDU_MESSAGE));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        signUp("push@example.com");
        NotificationUtil.startWork(context);
        // Idling runs the main-thread work that startWork posts, so the registration id gets
        // stored and sent.
        shadowOf(Looper.getMainLooper()).idle();
        String baiduId = MainApp.PREF_UTIL.getString("push_client_id");
        waitUntil("the Baidu id sent", () -> server.findAccount("push@example.com").deviceTokens().size() == 1);
        assertEquals(Collections.singletonList(baiduId), server.findAccount("push@example.com").deviceTokens());
        // what startWork does on a Xiaomi device
        MiPushClient.registerPush(context, context.getString(R.string.mipush_app_id), context.getString(R.string.mipush_app_key));
        String xiaomiId = MiPushClient.getRegId(context);
        waitUntil("the Xiaomi id stored", () -> xiaomiId.equals(MainApp.PREF_UTIL.getString("push_client_id")));
        // The server keeps the tokens in arrival order, Baidu first and Xiaomi second.
        assertEquals(Arrays.asList(baiduId, xiaomiId), server.findAccount("push@example.com").deviceTokens());

        send(new Intent("com.baidu.android.pushservice.action.MESSAGE").putExtra("message_string", BAIDU_MESSAGE));
        // The notification is looked up by tag "ev1" and id 3000. A message for another event
        // would use another tag.
        Notification shown = shadowOf(notifications).getNotification("ev1", 3000);
        assertEquals("Bob invited you to Lunch", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The pending intent opens a back stack: the home screen underneath, the notification list
        // on top.
        Intent[] opens = shadowOf(shown.contentIntent).getSavedIntents();
        assertEquals(HomeActivity.class.getName(), opens[0].getComponent().getClassName());
        assertEquals(ContactListActivity.class.getName(), opens[1].getComponent().getClassName());

        // a later Xiaomi message about the same event replaces it
        send(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").putExtra("mipush_message",
                new MiPushMessage("Bob moved Lunch", Collections.singletonMap("_objectId", "ev1"))));
        // The Xiaomi message carries the same _objectId, so it posts under the same tag and id and
        // replaces the earlier notification instead of adding one.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals("Bob moved Lunch", shadowOf(notifications).getNotification("ev1", 3000)
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    private static void send(Intent message) {
        // Scoping the broadcast to the app's package delivers it only to the app's receivers. The
        // idle that follows runs them on the main looper before any assertion.
        MainApp.CONTEXT.sendBroadcast(message.setPackage(MainApp.CONTEXT.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
