/*
 * Drives one scenario through the settings screens against a signed-up, synced account. The daily
 * reminder switch is toggled off and on, checking the preference and whether a
 * DailyReminderService alarm exists; then 7:30 is picked in the time picker and both the alarm and
 * the stored time are checked. Next, a ProfileActivity is built from settings' recorded intent and
 * gets a new avatar: a gallery result, then a crop result whose file the test writes itself, and
 * the upload is awaited on the server. Last, AboutActivity is opened and its version text is
 * checked. The helpers find the reminder alarm, read the stored user and download a URL's bytes.
 */
package com.lanvaza.today.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.lanvaza.client.model.User;
import com.lanvaza.today.AppTestBase;
import com.lanvaza.today.MainApp;
import com.lanvaza.today.R;
import com.lanvaza.today.service.DailyReminderService;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * SettingsActivity's daily reminder, the ProfileActivity it opens and AboutActivity (logout is in
 * SettingsActivityLogoutTest).
 */
public class SettingsActivityTest extends AppTestBase {

    @Test
    public void savesTheDailyReminderChangesTheAvatarAndOpensAbout() throws Exception {
        signUpAndSync("settings@example.com");
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        assertEquals("Tester", settings.name.getText().toString());

        // daily reminder: off cancels the alarm, on sets it, a picked time moves it
        settings.switchDailyReminder.performClick();
        // The default of true means only a stored false can pass, so this proves the click wrote
        // the preference.
        assertFalse(MainApp.PREF_UTIL.getBoolean("daily_reminder", true));
        // Switching off cancels the alarm: no scheduled alarm targets DailyReminderService any
        // more.
        assertNull(reminderAlarm());
        settings.switchDailyReminder.performClick();
        // Here the default is false, so only a stored true passes.
        assertTrue(MainApp.PREF_UTIL.getBoolean("daily_reminder", false));
        settings.findViewById(R.id.title_daily_reminder).performClick();
        // The picker's dialog is not there at once, so the test waits for it before touching its
        // views.
        waitUntil("the time picker", () -> settings.timePickerDialog.getDialog() != null);
        ((RadialPickerLayout) settings.timePickerDialog.getDialog().findViewById(R.id.time_picker)).setTime(7, 30);
        settings.timePickerDialog.getDialog().findViewById(R.id.done_button).performClick();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(reminderAlarm().getTriggerAtMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        // The trigger must lie ahead; if 7:30 has already passed today, the alarm is expected on a
        // later day.
        assertTrue(at.getTimeInMillis() > System.currentTimeMillis());
        // The preference holds epoch milliseconds as a string; only hour and minute are compared,
        // since its date part may differ: 7 * 60 + 30 = 450 minutes.
        at.setTimeInMillis(Long.parseLong(MainApp.PREF_UTIL.getString("daily_reminder_time")));
        assertEquals(7 * 60 + 30, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));

        // profile: a new avatar from the gallery, cropped and uploaded
        settings.findViewById(R.id.layout_settings).performClick();
        // Settings starts the profile for a result, so it is read from the for-result list.
        Intent profileIntent = shadowOf(settings).getNextStartedActivityForResult().intent;
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, profileIntent).setup().get();
        profile.findViewById(R.id.layout_avatar).performClick();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 is the second entry of the choice dialog, which the next assertion shows opens a
        // GET_CONTENT picker.
        choice.getListView().performItemClick(null, 1, 1);
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Answers the picker with a content URI, after which the profile starts the crop step.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = shadowOf(profile).getNextStartedActivityForResult().intent;
        byte[] image = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, 1, 2, 3};
        // FileOutputStream does not create directories, so the cache's photos folder must already
        // exist when the crop step is started.
        try (FileOutputStream out = new FileOutputStream(new File(profile.getCacheDir(), "photos/croped_temp.jpg"))) {
            out.write(image); // what the crop app writes to the output it was handed
        }
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, null);
        // The local user is read on each poll; the null check comes first because the server's
        // avatar URL stays null until the upload lands.
        waitUntil("the new avatar", () -> server.findAccount("settings@example.com").avatarUrl() != null
                && server.findAccount("settings@example.com").avatarUrl().equals(storedUser().avatarUrl));
        // Downloading the stored URL proves the server holds exactly the bytes the crop step
        // produced.
        assertArrayEquals(image, download(storedUser().avatarUrl));
        assertEquals("Tester", ((TextView) profile.findViewById(R.id.name)).getText().toString());

        settings.findViewById(R.id.about_today).performClick();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
    }

    /**
     * Returns the first alarm whose saved intent names DailyReminderService as its component, or
     * null; intents carrying only an action, like card alarms, are skipped.
     */
    private static ShadowAlarmManager.ScheduledAlarm reminderAlarm() {
        AlarmManager alarms = (AlarmManager) MainApp.CONTEXT.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null
                    && DailyReminderService.class.getName().equals(intent.getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    private static User storedUser() {
        return (User) MainApp.PREF_UTIL.getObject("user", User.class);
    }

    private static byte[] download(String url) throws Exception {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies in chunks of up to 4096 bytes until read reports the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
