/*
 * Runs logout end to end and checks everything it has to undo. The test signs up and syncs, waits
 * for push registration to reach the server, stores a card with a popup reminder and schedules its
 * alarm. It then walks Home, SubscriptionCenterActivity and SettingsActivity to the logout button.
 * Robolectric only records started activities and services, so each screen is built from the
 * recorded intent and each result is handed back by hand. Finally it checks the restart through
 * MainActivity to WelcomeActivity, the wiped server token, card, login and user, and that the
 * rescheduled alarms are gone.
 */
package com.lanvaza.today.activity;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;

import com.lanvaza.client.model.Card;
import com.lanvaza.client.model.Reminder;
import com.lanvaza.client.model.User;
import com.lanvaza.data.CardDataHelper;
import com.lanvaza.today.AppTestBase;
import com.lanvaza.today.ContextUtil;
import com.lanvaza.today.MainApp;
import com.lanvaza.today.R;
import com.lanvaza.today.reciever.AlarmReceiver;
import com.lanvaza.today.service.ResetAlarmService;
import com.lanvaza.util.NotificationUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Date;

import stubs.server.Account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsActivityLogoutTest extends AppTestBase {

    @Test
    public void logoutWipesTheAccountClearsAlarmsAndRestartsAtWelcome() throws Exception {
        signUpAndSync("ada@example.com");
        Account account = server.findAccount("ada@example.com");
        NotificationUtil.startWork(MainApp.CONTEXT);
        // Push registration is asynchronous; waiting for a token here means the later empty check
        // shows that logout removed it, not that it was never added.
        waitUntil("the device registered for push", () -> !account.deviceTokens().isEmpty());
        Card card = new Card();
        card._id = "call-mum";
        card.content = "Call mum";
        // Starting three hours ahead keeps the 15-minute reminder in the future (now + 2h45m), so
        // an alarm really gets scheduled.
        card.startAt = new Date(System.currentTimeMillis() + 3 * 3600 * 1000L);
        card.endAt = new Date(card.startAt.getTime() + 3600 * 1000L);
        card.reminder.add(new Reminder(Reminder.METHOD_POPUP, Card.REMINDER_15_MIN));
        new CardDataHelper(MainApp.CONTEXT).insert(card);
        // The service is run directly because a started service is only recorded, never executed.
        runResetAlarmService(new Intent(MainApp.CONTEXT, ResetAlarmService.class));
        // Exactly one notification alarm, the reminder of the card just inserted.
        assertEquals(1, cardAlarms());

        // Home's menu button, the settings item of SubscriptionCenterActivity, then logout.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The sync home starts writes the user and calendars; logout comes after it.
        waitUntil("home's sync", () -> !MainApp.SYNC_HELPER.isSyncing());
        home.findViewById(R.id.home_menu_btn).performClick();
        // Only the intent is recorded; the next screen is built from it so it receives the same
        // extras.
        Intent toCenter = shadowOf(home).getNextStartedActivity();
        SubscriptionCenterActivity center = Robolectric.buildActivity(SubscriptionCenterActivity.class, toCenter)
                .setup().get();
        // Runs pending main-thread work before the toolbar menu item is triggered.
        shadowOf(Looper.getMainLooper()).idle();
        ((Toolbar) center.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_settings, 0);
        Intent toSettings = shadowOf(center).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, toSettings).setup().get();
        // Drops services recorded during setup, so the next started service read after logout is
        // one that logout started.
        shadowOf(settings).clearStartedServices();
        settings.findViewById(R.id.logout).performClick();
        // Logout finishes the screen asynchronously, hence the wait.
        waitUntil("settings closed", settings::isFinishing);

        // Results do not travel between activities here, so settings' result code is handed to the
        // center, which must then finish; the center's code is handed to home in the same way.
        shadowOf(center).receiveResult(toSettings, shadowOf(settings).getResultCode(), null);
        assertTrue(center.isFinishing());
        shadowOf(home).receiveResult(toCenter, shadowOf(center).getResultCode(), null);
        assertTrue(home.isFinishing());
        Intent restart = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The server-side removal happens in the background, so this waits rather than asserting
        // at once.
        waitUntil("the device token removed on the server", () -> account.deviceTokens().isEmpty());
        assertNull(new CardDataHelper(MainApp.CONTEXT).query("call-mum"));
        assertFalse(ContextUtil.isLogin());
        assertNull(MainApp.PREF_UTIL.getObject("user", User.class));
        Intent started = shadowOf(settings).getNextStartedService();
        assertEquals(ResetAlarmService.class.getName(), started.getComponent().getClassName());
        // Run against the wiped data, the reset leaves no notification alarms.
        runResetAlarmService(started);
        assertEquals(0, cardAlarms());
    }

    /**
     * create() and handleIntent() run the IntentService's work synchronously on the test thread.
     */
    private static void runResetAlarmService(Intent intent) {
        Robolectric.buildIntentService(ResetAlarmService.class, intent).create().handleIntent();
    }

    /**
     * Counts only alarms whose PendingIntent's saved intent has the card-notification action;
     * alarms without an operation and other alarms, such as the daily reminder, are not counted.
     */
    private static int cardAlarms() {
        AlarmManager alarmManager = (AlarmManager) MainApp.CONTEXT.getSystemService(Context.ALARM_SERVICE);
        int count = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            if (alarm.operation != null && AlarmReceiver.ACTION_ALARM_NOTIFICATION.equals(
                    shadowOf(alarm.operation).getSavedIntent().getAction())) {
                count++;
            }
        }
        return count;
    }
}
