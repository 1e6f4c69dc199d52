/*
 * Tests reminder alarms end to end. Events are created on the replacement server, then synced,
 * until one card alarm per event is scheduled. Firing an alarm through the shadow AlarmManager
 * must post a notification whose content intent opens that event's card. A window popup should
 * also appear, but only when no task of the app is on top, which is staged by faking the
 * ActivityManager's running tasks. The boot test cancels every alarm and checks that the boot
 * broadcast schedules the card alarms and the two repeating alarms again.
 */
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

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.lanvaza.today.Ui.at;
import static com.lanvaza.today.Ui.eventJson;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AlarmReceiverTest extends AppTestBase {

    /**
     * Shared by the helpers below. Its shadow records every alarm scheduled through it, which is
     * what the tests inspect and fire.
     */
    private final AlarmManager alarms = (AlarmManager) MainApp.CONTEXT.getSystemService(Context.ALARM_SERVICE);

    @Test
    public void firedRemindersNotifyAndOpenTheirCards() throws Exception {
        // Two events made on another device reach the app by its sync, whose end sets one alarm
        // for each, its reminder before its start.
        syncEvents(30, 0);
        ScheduledAlarm first = cardAlarms().get(0);
        ScheduledAlarm second = cardAlarms().get(1);
        // Reminders are minutes before the start. 30 minutes before tomorrow's 10:00 gives 9:30,
        // and 0 minutes before the next day's 10:00 gives exactly 10:00.
        assertEquals(at(1, 9, 30), first.triggerAtTime);
        assertEquals(at(2, 10, 0), second.triggerAtTime);

        // With the app in the background the alarm also pops up over the screen.
        onTop("com.android.launcher");
        shadowOf(alarms).fireAlarm(first);
        Notification notification = waitForNotification(first);
        assertEquals("Call 1", notification.extras.getString(Notification.EXTRA_TEXT));
        // The notification's pending intent can carry several intents. The last one is the
        // activity the user lands on.
        Intent[] opened = shadowOf(notification.contentIntent).getSavedIntents();
        ShowEventActivity event = Robolectric.buildActivity(ShowEventActivity.class, opened[opened.length - 1]).setup().get();
        assertEquals("Call 1", ((TextView) event.findViewById(R.id.event_title)).getText().toString());
        View popup = popups().get(0);
        assertEquals("Call 1", ((TextView) popup.findViewById(R.id.event_title)).getText().toString());
        // Tapping the popup must start the card's activity from the application context and remove
        // the popup window.
        popup.findViewById(R.id.layout_content).performClick();
        assertEquals(ShowEventActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(popups().isEmpty());

        // In front, only the notification is posted.
        onTop(MainApp.CONTEXT.getPackageName());
        shadowOf(alarms).fireAlarm(second);
        notification = waitForNotification(second);
        assertEquals("Call 2", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(popups().isEmpty());
        // Each notification opens its own card.
        opened = shadowOf(notification.contentIntent).getSavedIntents();
        event = Robolectric.buildActivity(ShowEventActivity.class, opened[opened.length - 1]).setup().get();
        assertEquals("Call 2", ((TextView) event.findViewById(R.id.event_title)).getText().toString());
    }

    @Test
    public void anAlarmWithNoTaskOfTheAppListedPopsUp() throws Exception {
        syncEvents(30, 0);
        // Newer platforms list only the app's own tasks, none while it has no screen open.
        shadowOf((ActivityManager) MainApp.CONTEXT.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.<ActivityManager.RunningTaskInfo>emptyList());
        ScheduledAlarm first = cardAlarms().get(0);
        shadowOf(alarms).fireAlarm(first);
        assertEquals("Call 1", waitForNotification(first).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, popups().size());
    }

    @Test
    public void bootSetsTheRemindersAgain() throws Exception {
        // Both reminders are 15 minutes, so the card alarms are 9:45 tomorrow and 9:45 the day
        // after.
        syncEvents(15, 15);
        // A restart drops every alarm; the boot broadcast sets them all again.
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Cancelling by each alarm's own pending intent empties the shadow's list, as a reboot
            // would.
            alarms.cancel(alarm.operation);
        }
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        MainApp.CONTEXT.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitUntil("the alarms set again", () -> {
            // Started services are run on every poll, because the alarms are only checked after
            // the work the broadcast starts has had a chance to run.
            runStartedServices();
            return cardAlarms().size() == 2;
        });
        assertEquals(at(1, 9, 45), cardAlarms().get(0).triggerAtTime);
        assertEquals(at(2, 9, 45), cardAlarms().get(1).triggerAtTime);
        List<String> repeating = new ArrayList<String>();
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Only repeating alarms are listed. Their intervals in milliseconds are one hour
            // (3600000) and one day (86400000).
            if (alarm.interval > 0) {
                // An alarm without a component is named by its action, and one with a component by
                // its short class name relative to the package.
                repeating.add(alarm.interval + " " + (intent.getComponent() == null ? intent.getAction()
                        : intent.getComponent().getShortClassName()));
            }
        }
        // The sort makes the expected string independent of scheduling order. The comparison is by
        // text, so "3600000" sorts before "86400000".
        Collections.sort(repeating);
        assertEquals("[3600000 com.lanvaza.today.ACTION_UPDATE_ONTIME, 86400000 .service.DailyReminderService]",
                repeating.toString());
    }

    /** Signs up, adds "Call 1" tomorrow and "Call 2" the day after at 10:00 with those reminders. */
    private void syncEvents(int firstReminder, int secondReminder) throws Exception {
        String token = signUpAndSync("ann@example.com");
        // Events go to the calendar whose id the sign-up sync stored under "reminder_calendar_id".
        String path = "/v3/calendars/" + MainApp.PREF_UTIL.getString("reminder_calendar_id") + "/events";
        call("POST", path, token, eventJson("Call 1", at(1, 10, 0), firstReminder));
        call("POST", path, token, eventJson("Call 2", at(2, 10, 0), secondReminder));
        MainApp.SYNC_HELPER.startSync();
        // Returns only once both card alarms exist, so callers can index the first two without a
        // bounds check.
        waitUntil("the alarms", () -> {
            runStartedServices();
            return cardAlarms().size() == 2;
        });
    }

    /** The card alarms set, earliest first. */
    private List<ScheduledAlarm> cardAlarms() {
        List<ScheduledAlarm> found = new ArrayList<ScheduledAlarm>();
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Only alarms whose saved intent carries the receiver's notification action count,
            // which keeps the repeating hourly and daily alarms out.
            if (AlarmReceiver.ACTION_ALARM_NOTIFICATION.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                found.add(alarm);
            }
        }
        // ScheduledAlarm's natural order is by trigger time, which is what makes index 0 the
        // earliest.
        Collections.sort(found);
        return found;
    }

    private static Notification waitForNotification(ScheduledAlarm alarm) {
        NotificationManager notifications = (NotificationManager) MainApp.CONTEXT.getSystemService(Context.NOTIFICATION_SERVICE);
        // The test relies on the notification id being equal to the alarm pending intent's request
        // code.
        int id = shadowOf(alarm.operation).getRequestCode();
        waitUntil("the notification", () -> shadowOf(notifications).getNotification(id) != null);
        return shadowOf(notifications).getNotification(id);
    }

    /** Makes an activity of the package the top one of the running tasks. */
    private static void onTop(String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // The class part of the name is filler built from the package; only the package differs
        // between the two uses.
        task.topActivity = new ComponentName(packageName, packageName + ".Main");
        shadowOf((ActivityManager) MainApp.CONTEXT.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    private static List<View> popups() {
        WindowManager windows = (WindowManager) MainApp.CONTEXT.getSystemService(Context.WINDOW_SERVICE);
        List<View> popups = new ArrayList<View>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            // Popup windows are told apart from other added views by holding a layout_content
            // view.
            if (view.findViewById(R.id.layout_content) != null) {
                popups.add(view);
            }
        }
        return popups;
    }
}
