/*
 * Tests the daily reminder from the settings screen down to its notification. Two of today's
 * events are created on the server and synced. The settings switch and time picker then decide
 * whether a repeating alarm aimed at DailyReminderService exists and when it fires. Firing that
 * alarm and running the started service must post one summary, titled with the card count, that
 * lists today's cards by start time.
 */
package com.lanvaza.today.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.lanvaza.today.AppTestBase;
import com.lanvaza.today.MainApp;
import com.lanvaza.today.R;
import com.lanvaza.today.activity.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import static com.lanvaza.today.Ui.at;
import static com.lanvaza.today.Ui.click;
import static com.lanvaza.today.Ui.eventJson;
import static com.lanvaza.today.Ui.pickTime;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class DailyReminderServiceTest extends AppTestBase {

    private final AlarmManager alarms = (AlarmManager) MainApp.CONTEXT.getSystemService(Context.ALARM_SERVICE);

    @Test
    public void theDailyReminderPostsTodaysCardsAtItsTime() throws Exception {
        String token = signUpAndSync("ann@example.com");
        String path = "/v3/calendars/" + MainApp.PREF_UTIL.getString("reminder_calendar_id") + "/events";
        // The events have no reminder, so only the daily alarm can bring up a notification.
        // Breakfast is posted after Lunch on purpose, to check the sort later.
        call("POST", path, token, eventJson("Lunch", at(0, 12, 0), null));
        call("POST", path, token, eventJson("Breakfast", at(0, 7, 0), null));
        MainApp.SYNC_HELPER.startSync();
        // Waits for the sync to end and for the server to hold both events.
        waitUntil("the sync", () -> !MainApp.SYNC_HELPER.isSyncing() && server.events("ann@example.com").size() == 2);

        // Switched off in the settings, there is no daily alarm; on again at 7:30, it is set for
        // the next 7:30, daily.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The reminder starts switched on, so the first click turns it off and must remove the
        // alarm. The second click turns it back on.
        click(settings, R.id.switch_daily_reminder);
        assertNull(dailyAlarm());
        click(settings, R.id.switch_daily_reminder);
        click(settings, R.id.title_daily_reminder);
        pickTime(settings, settings, 7, 30);
        ScheduledAlarm alarm = dailyAlarm();
        // The next 7:30 is today's if it is still ahead, otherwise tomorrow's. At 8:00, for
        // example, at(0, 7, 30) is already past, so at(1, 7, 30) is expected.
        long next = at(0, 7, 30) < System.currentTimeMillis() ? at(1, 7, 30) : at(0, 7, 30);
        // Trigger time and interval are compared as one string, so a failure shows both values.
        assertEquals(next + " " + AlarmManager.INTERVAL_DAY, alarm.triggerAtTime + " " + alarm.interval);

        // At its time it sums up today's cards, earliest first.
        shadowOf(alarms).fireAlarm(alarm);
        NotificationManager notifications = (NotificationManager) MainApp.CONTEXT.getSystemService(Context.NOTIFICATION_SERVICE);
        waitUntil("the summary", () -> {
            // The alarm only starts the service, so started services are run on each poll until
            // the summary is posted.
            runStartedServices();
            return shadowOf(notifications).getAllNotifications().size() == 1;
        });
        Notification summary = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(MainApp.CONTEXT.getString(R.string.fmt_today_cards, 2), summary.extras.getString(Notification.EXTRA_TITLE));
        // Breakfast at 7:00 comes before Lunch at 12:00 although it was created second, so the
        // list is ordered by start time.
        assertEquals("Breakfast, Lunch", summary.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    private ScheduledAlarm dailyAlarm() {
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Only an alarm whose pending intent starts a service counts, and only one whose
            // component is DailyReminderService.
            if (shadowOf(alarm.operation).isServiceIntent() && DailyReminderService.class.getName().equals(
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }
}
