/*
 * Turns an alarm broadcast carrying a serialized Card into a reminder: it marks the card alerted
 * and saves it on an IO thread, posts a high-priority notification whose tap opens the task or
 * event detail screen, and, when the app is not in the foreground, lays a full-screen popup over
 * other apps. The popup view is kept in the baseLayout field so the close, outside-touch, tap and
 * back-key handlers can all remove it through hidePopupWindow. The request-code extra serves as
 * both the PendingIntent request code and the notification id, so the popup handlers can cancel
 * that same notification.
 */
package com.lanvaza.today.reciever;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.lanvaza.client.model.Card;
import com.lanvaza.data.CardDataHelper;
import com.lanvaza.today.R;
import com.lanvaza.today.activity.HomeActivity;
import com.lanvaza.today.activity.ShowEventActivity;
import com.lanvaza.today.activity.TodoDetailActivity;
import com.lanvaza.util.DateUtil;
import com.lanvaza.util.LogUtil;

import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class AlarmReceiver extends BroadcastReceiver {
    public static final String BUNDLE_CARD = "bundle_card";
    public static final String BUNDLE_REQUEST_CODE = "bundle_request_code";
    public static final String ACTION_ALARM_NOTIFICATION = "com.lanvaza.today.notification";

    public static final int BROADCAST_REQUEST_CODE = 2077;

    /**
     * Set by setupEventLayout or setupTaskLayout before showPopupWindow adds it; the popup
     * listeners read it later.
     */
    private View baseLayout;
    private WindowManager windowMgr;

    /**
     * Set in onReceive before the popup is shown; the popup's close and tap handlers read it,
     * together with notificationId, to cancel the posted notification.
     */
    private NotificationManager notificationManager;
    private int notificationId;


    @Override
    public void onReceive(final Context context, Intent intent) {
        // Keeps the broadcast pending until result.finish() at the end of this method.
        final PendingResult result = goAsync();
        Card card = (Card) intent.getSerializableExtra(BUNDLE_CARD);
        // Set before both the save and the notification, so the stored card records that its alarm
        // has fired.
        card.alerted = true;
        final CardDataHelper dataHelper = new CardDataHelper(context);
        // The update runs on an IO scheduler; any exception is swallowed so a failed save cannot
        // stop the notification below.
        Observable.create((Subscriber<? super Card> subscriber) -> {
            try {
                dataHelper.update(card);
            } catch (Exception e) {
                // ignore
            }
        })
                .subscribeOn(Schedulers.io())
                .subscribe();

        LogUtil.d("alarms", "alarm broadcast received");
        // The notification's timestamp is the card's start time, not the moment the alarm fired;
        // DEFAULT_ALL adds the default sound, vibration and lights.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setWhen(card.startAt.getTime())
                        .setContentText(card.content);

        Intent clickIntent = null;
        if (card.viewType == Card.TASK_VIEW) {
            clickIntent = new Intent(context, TodoDetailActivity.class);
            clickIntent.putExtra("extra_todo", card);
        } else if (card.viewType == Card.EVENT_VIEW) {
            clickIntent = new Intent(context, ShowEventActivity.class);
            clickIntent.putExtra("extra_event", card);
        }
        // Needed because the popup starts this intent from the receiver's Context, which is not an
        // activity.
        clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        // Adds the parent chain declared in the manifest for HomeActivity ahead of the detail
        // screen.
        stackBuilder.addParentStack(HomeActivity.class);

        stackBuilder.addNextIntent(clickIntent);
        // FLAG_ONE_SHOT lets the notification tap launch the screen once. The alarm's own request
        // code keeps each card's PendingIntent, with its extras, apart from the others.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        intent.getIntExtra(BUNDLE_REQUEST_CODE, 0),
                        PendingIntent.FLAG_ONE_SHOT
                );
        builder.setContentIntent(resultPendingIntent);
        notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // notificationId allows you to update the notification later on.
        notificationId = intent.getIntExtra(BUNDLE_REQUEST_CODE, 0);
        // Reusing the request code as id means a later alarm with the same code replaces this
        // notification; a missing extra gives id 0.
        notificationManager.notify(notificationId, builder.build());

        if (!isInForeground(context)) {
            showPopupWindow(context, card, clickIntent);
        }

        result.finish();
    }

    /**
     * Inflates the layout for the card, wires its handlers, then adds it as a window above other
     * apps.
     */
    private void showPopupWindow(
            final Context context, Card card, final Intent clickIntent) {
        windowMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // Calendar events and reminders get the layout with a time range and location; every other
        // refer value gets the task layout with a single time.
        if (Card.REFER_TBEVENT.equals(card.refer) || Card.REFER_REMINDER.equals(card.refer)) {
            setupEventLayout(context, card);
        } else {
            setupTaskLayout(context, card);
        }

        baseLayout.findViewById(R.id.close).setOnClickListener(v -> {
            hidePopupWindow();
            notificationManager.cancel(notificationId);
        });

        final View layoutContent = baseLayout.findViewById(R.id.layout_content);
        // A touch outside the content area's on-screen rectangle closes the popup; returning false
        // leaves the event to other handlers, such as the content click.
        baseLayout.setOnTouchListener((v, event) -> {
            int x = (int) event.getX();
            int y = (int) event.getY();

            Rect rect = new Rect();
            layoutContent.getGlobalVisibleRect(rect);
            if (!rect.contains(x, y)) {
                hidePopupWindow();
            }
            return false;
        });

        // Tapping the content opens the detail screen and cancels the notification.
        baseLayout.findViewById(R.id.layout_content).setOnClickListener(v -> {
            hidePopupWindow();
            context.startActivity(clickIntent);
            notificationManager.cancel(notificationId);
        });

        // Only Back is consumed; every other key passes through.
        baseLayout.setOnKeyListener((v, keyCode, event) -> {
            boolean handled = false;
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    hidePopupWindow();
                    handled = true;
                    break;
            }
            return handled;
        });

        // A full-screen, translucent system-alert window; because FLAG_NOT_FOCUSABLE is not set,
        // the window can take focus and receive the Back key.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        lp.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        lp.format = PixelFormat.TRANSLUCENT;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.CENTER;

        windowMgr.addView(baseLayout, lp);
    }

    /**
     * Called from several handlers; does nothing before a layout has been inflated.
     */
    private void hidePopupWindow() {
        if (baseLayout != null) {
            windowMgr.removeView(baseLayout);
        }
    }

    /**
     * True when the top activity of the top task belongs to this app's package; false when no
     * task is listed.
     */
    private static boolean isInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = activityManager.getRunningTasks(1);
        // Newer platforms list only the app's own tasks, so there may be none.
        if (runningTaskInfo.isEmpty()) {
            return false;
        }
        ComponentName componentInfo = runningTaskInfo.get(0).topActivity;
        String foregroundTaskPackageName = componentInfo.getPackageName();
        // Compares with the application context's package name.
        return context.getApplicationContext().getPackageName().equals(foregroundTaskPackageName);
    }

    private void setupEventLayout(Context context, Card card) {
        LayoutInflater inflater = LayoutInflater.from(context);
        baseLayout = inflater.inflate(R.layout.popup_event_alert, null);

        TextView tvTitle = (TextView) baseLayout.findViewById(R.id.event_title);
        tvTitle.setText(card.content);

        // Shows the start and end times as a range, for example "09:00 - 10:30".
        String strTimeDuration = DateUtil.formatDate(card.startAt, "HH:mm") + " - "
                + DateUtil.formatDate(card.endAt, "HH:mm");
        TextView tvDuration = (TextView) baseLayout.findViewById(R.id.time);
        tvDuration.setText(strTimeDuration);

        TextView tvLocation = (TextView) baseLayout.findViewById(R.id.location);
        tvLocation.setText(card.location);
    }

    private void setupTaskLayout(Context context, Card card) {
        LayoutInflater inflater = LayoutInflater.from(context);
        baseLayout = inflater.inflate(R.layout.popup_task_alert, null);

        TextView tvTitle = (TextView) baseLayout.findViewById(R.id.event_title);
        tvTitle.setText(card.content);

        // The pattern comes from a string resource and formats only the start time.
        String fmtTaskTime = context.getString(R.string.format_year_time);
        String strReminderTime = DateUtil.formatDate(card.startAt, fmtTaskTime);
        TextView tvReminderTime = (TextView) baseLayout.findViewById(R.id.time);
        tvReminderTime.setText(strReminderTime);
    }

}
