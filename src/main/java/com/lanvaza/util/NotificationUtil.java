/*
 * Chooses a push service once, from the device maker at class load, and routes registration,
 * resume and stop to the Xiaomi or Baidu client to match. handlePushMsg turns an incoming message
 * into a badge event for the home screen and, when the message has text, a status-bar notification
 * that opens a back stack of HomeActivity then ContactListActivity. getPushDeviceInfo pairs the
 * stored id with the same choice, so the server is told which service to push through.
 */
package com.lanvaza.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.TaskStackBuilder;

import com.baidu.android.pushservice.PushConstants;
import com.baidu.android.pushservice.PushManager;
import com.lanvaza.client.model.PushDevice;
import com.lanvaza.today.BusProvider;
import com.lanvaza.today.ContextUtil;
import com.lanvaza.today.MainApp;
import com.lanvaza.today.R;
import com.lanvaza.today.activity.ContactListActivity;
import com.lanvaza.today.activity.HomeActivity;
import com.xiaomi.mipush.sdk.MiPushClient;

/**
 * Push registration and incoming push messages. Xiaomi devices use Xiaomi push, all others Baidu
 * push. The id each service hands out is stored under "push_client_id" by the receivers.
 */
public class NotificationUtil {

    /**
     * The value is fixed for the life of the process, so startWork, stopWork and getPushDeviceInfo
     * always agree on the service.
     */
    private static final boolean IS_XIAOMI = "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    private static final String PUSH_CHANNEL_ID = "push_message";
    /**
     * Every push notification uses this one id, and the tag passed to notify tells them apart; the
     * same number is the PendingIntent request code.
     */
    private static final int PUSH_NOTIFICATION_ID = 3000;

    private NotificationUtil() {
    }

    /**
     * Registers with the push service. The service answers through MiuiPushReceiver or
     * PushMessageReceiver, which send the device id to the server.
     */
    public static void startWork(Context context) {
        if (IS_XIAOMI) {
            MiPushClient.registerPush(context, context.getString(R.string.mipush_app_id),
                    context.getString(R.string.mipush_app_key));
        } else {
            // LOGIN_TYPE_API_KEY makes Baidu push sign in with the API key read from resources.
            PushManager.startWork(context, PushConstants.LOGIN_TYPE_API_KEY,
                    context.getString(R.string.baidu_push_api_key));
        }
    }

    /**
     * Resumes Baidu push; a Xiaomi registration stays in force, so there is nothing to resume.
     */
    public static void resumeWork(Context context) {
        if (!IS_XIAOMI) {
            PushManager.resumeWork(context);
        }
    }

    public static void stopWork(Context context) {
        if (IS_XIAOMI) {
            MiPushClient.unregisterPush(context);
        } else {
            PushManager.stopWork(context);
        }
    }

    /**
     * The stored push id with the service it came from, as the server knows the device.
     */
    public static PushDevice getPushDeviceInfo() {
        return new PushDevice(MainApp.PREF_UTIL.getString("push_client_id"),
                IS_XIAOMI ? PushDevice.PUSH_TYPE_XIAOMI : PushDevice.PUSH_TYPE_BAIDU);
    }

    /**
     * A push message tells of a new in-app notification about the object objId. When logged in,
     * the home badge is shown and msgContent goes to the status bar; tapping it opens the
     * notification list (ContactListActivity, above HomeActivity), which fetches the
     * notifications from the server. A later message about the same object replaces the earlier
     * one. The action is not needed for this.
     */
    public static void handlePushMsg(Context context, String msgContent, String objId, String action) {
        if (!ContextUtil.isLogin()) {
            return;
        }
        // The badge event is posted even for a message with no text, so the home screen learns of
        // it without any notification being shown.
        BusProvider.getInstance().post(new HomeActivity.MessageReceivedEvent());
        if (StringUtil.isBlank(msgContent)) {
            return;
        }

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From Android O a notification needs a channel. Creating it on every message is allowed,
        // and an existing channel keeps the importance it already has.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(PUSH_CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, PUSH_CHANNEL_ID);
        } else {
            // Before O, sound, vibration and lights come from DEFAULT_ALL; from O the channel's
            // importance decides them.
            builder = new Notification.Builder(context).setDefaults(Notification.DEFAULT_ALL);
        }
        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(msgContent)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis());

        // Back from the list returns to home rather than leaving the app.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE exists only from API 23, hence the version check.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // The request code is fixed, so with FLAG_UPDATE_CURRENT every push notification shares
        // one PendingIntent, all of them opening the same list with no extras.
        PendingIntent contentIntent = TaskStackBuilder.create(context)
                .addNextIntent(new Intent(context, HomeActivity.class))
                .addNextIntent(new Intent(context, ContactListActivity.class))
                .getPendingIntent(PUSH_NOTIFICATION_ID, flags);
        builder.setContentIntent(contentIntent);

        // A blank objId falls back to the null tag, which all such messages share, so each of them
        // replaces the last one.
        String tag = StringUtil.isBlank(objId) ? null : objId;
        notificationManager.notify(tag, PUSH_NOTIFICATION_ID, builder.build());
    }
}
