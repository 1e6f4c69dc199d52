package com.lanvaza.today.reciever;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.lanvaza.today.AppTestBase;
import com.lanvaza.today.MainApp;
import com.lanvaza.today.R;
import com.lanvaza.today.activity.ShowEventActivity;
import com.lanvaza.util.DateUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AlarmReceiverTest extends AppTestBase {

    @Test
    public void firedRemindersNotifyAndOpenTheirCards() throws Exception {
        // Two events with reminders, made on another device, reach the app by its sync.
        String token = signUpAndSync("ann@example.com");
        long dentist = at(1, 10, 0);
        long gym = at(1, 18, 0);
        addEvent(token, "Dentist", dentist, 30);
        addEvent(token, "Gym", gym, 0);
        MainApp.SYNC_HELPER.startSync();
        // The sync's end resets the alarms: one for each card, its reminder before its start.
        waitUntil("the alarms", () -> {
            runStartedServices();
            return cardAlarms().size() == 2;
        });
        assertEquals(dentist - 30 * 60000, cardAlarms().get(0).triggerAtTime);
        assertEquals(gym, cardAlarms().get(1).triggerAtTime);

        // With the app in the background the alarm also pops up over the screen.
        onTop("com.android.launcher");
        ScheduledAlarm first = cardAlarms().get(0);
        shadowOf(alarms()).fireAlarm(first);
        Notification notification = waitForNotification(first);
        assertEquals("Dentist", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent opened = lastOf(shadowOf(notification.contentIntent).getSavedIntents());
        ShowEventActivity event = Robolectric.buildActivity(ShowEventActivity.class, opened).setup().get();
        assertEquals("Dentist", ((TextView) event.findViewById(R.id.event_title)).getText().toString());
        View popup = popups().get(0);
        assertEquals("Dentist", ((TextView) popup.findViewById(R.id.event_title)).getText().toString());
        popup.findViewById(R.id.layout_content).performClick();
        assertEquals(ShowEventActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(popups().isEmpty());

        // In front, only the notification is posted.
        onTop(MainApp.CONTEXT.getPackageName());
        ScheduledAlarm second = cardAlarms().get(1);
        shadowOf(alarms()).fireAlarm(second);
        assertEquals("Gym", waitForNotification(second).extras.getString(Notification.EXTRA_TEXT));
        assertTrue(popups().isEmpty());
    }

    private void addEvent(String token, String content, long start, int reminderMinutes) throws Exception {
        String format = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        call("POST", "/v3/calendars/" + MainApp.PREF_UTIL.getString("reminder_calendar_id") + "/events", token,
                "{\"content\":\"" + content + "\",\"startAt\":\"" + DateUtil.formatISO8601(new Date(start), format)
                        + "\",\"endAt\":\"" + DateUtil.formatISO8601(new Date(start + 3600000), format)
                        + "\",\"reminder\":[{\"method\":\"popup\",\"minutes\":" + reminderMinutes + "}]}");
    }

    private static AlarmManager alarms() {
        return (AlarmManager) MainApp.CONTEXT.getSystemService(Context.ALARM_SERVICE);
    }

    /** The card alarms set, earliest first. */
    static List<ScheduledAlarm> cardAlarms() {
        List<ScheduledAlarm> found = new ArrayList<ScheduledAlarm>();
        for (ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms()) {
            if (alarm.operation != null && AlarmReceiver.ACTION_ALARM_NOTIFICATION.equals(
                    shadowOf(alarm.operation).getSavedIntent().getAction())) {
                found.add(alarm);
            }
        }
        Collections.sort(found);
        return found;
    }

    private static Notification waitForNotification(ScheduledAlarm alarm) {
        NotificationManager notifications = (NotificationManager) MainApp.CONTEXT.getSystemService(Context.NOTIFICATION_SERVICE);
        int id = shadowOf(alarm.operation).getRequestCode();
        waitUntil("the notification", () -> shadowOf(notifications).getNotification(id) != null);
        return shadowOf(notifications).getNotification(id);
    }

    /** Makes the package's activity the top one of the running tasks. */
    private static void onTop(String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(packageName, packageName + ".Main");
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<ActivityManager.RunningTaskInfo>();
        tasks.add(task);
        shadowOf((ActivityManager) MainApp.CONTEXT.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
    }

    private static List<View> popups() {
        WindowManager windows = (WindowManager) MainApp.CONTEXT.getSystemService(Context.WINDOW_SERVICE);
        List<View> popups = new ArrayList<View>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            if (view.findViewById(R.id.layout_content) != null) {
                popups.add(view);
            }
        }
        return popups;
    }

    private static Intent lastOf(Intent[] intents) {
        return intents[intents.length - 1];
    }

    static long at(int days, int hour, int minute) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.DAY_OF_YEAR, days);
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time.getTimeInMillis();
    }
}
