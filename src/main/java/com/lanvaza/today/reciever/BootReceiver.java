/*
 * Re-arms the app's periodic alarms: on boot it also starts ResetAlarmService, and for this or any
 * other broadcast it schedules an inexact hourly update broadcast plus a daily start of
 * DailyReminderService. The static helpers use fixed request codes with FLAG_UPDATE_CURRENT, so
 * calling them again replaces the existing alarms instead of adding new ones.
 */
package com.lanvaza.today.reciever;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvaza.today.MainApp;
import com.lanvaza.today.service.DailyReminderService;
import com.lanvaza.today.service.ResetAlarmService;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            context.startService(new Intent(context, ResetAlarmService.class));
            setUpdateAlarm(context);
        } else {
            setUpdateAlarm(context);
        }
    }

    public static void setUpdateAlarm(Context context) {
        PendingIntent pendingIntent = getPendingIntent(context);
        AlarmManager alarmManager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // First fires about an hour from now, then about hourly; being inexact, the system may
        // batch it with other alarms.
        alarmManager.setInexactRepeating(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR,
                AlarmManager.INTERVAL_HOUR,
                pendingIntent);
        setDailyReminder(context);
    }

    /**
     * Arms or cancels the daily reminder from the "daily_reminder_time" and "daily_reminder"
     * preferences.
     */
    public static void setDailyReminder(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, DailyReminderService.class);
        PendingIntent pendingIntent =
                PendingIntent.getService(
                        context, AlarmReceiver.BROADCAST_REQUEST_CODE + 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        //设置提醒时间
        Calendar calDailyReminderTime = new GregorianCalendar();
        // Holds epoch milliseconds as a string; only its time of day is kept, because its date is
        // replaced with today's below. An empty value means 08:00 today.
        String reminderTimePref = MainApp.PREF_UTIL.getString("daily_reminder_time", "");
        if (reminderTimePref.equals("")) {
            calDailyReminderTime.setTimeInMillis(System.currentTimeMillis());
            calDailyReminderTime.set(Calendar.HOUR_OF_DAY, 8);
            calDailyReminderTime.set(Calendar.MINUTE, 0);
        } else {
            calDailyReminderTime.setTimeInMillis(Long.parseLong(reminderTimePref));
            Calendar calendarNow = new GregorianCalendar();
            calDailyReminderTime.set(Calendar.YEAR, calendarNow.get(Calendar.YEAR));
            calDailyReminderTime.set(Calendar.MONTH, calendarNow.get(Calendar.MONTH));
            // Setting the day of year after the year makes it decide the date.
            calDailyReminderTime.set(Calendar.DAY_OF_YEAR, calendarNow.get(Calendar.DAY_OF_YEAR));
        }
        calDailyReminderTime.set(Calendar.SECOND, 0);
        calDailyReminderTime.set(Calendar.MILLISECOND, 0);
        // A time already past today moves to tomorrow, for example stored 08:00 at 09:30 now gives
        // 08:00 tomorrow.
        if (calDailyReminderTime.getTimeInMillis() < System.currentTimeMillis()) {
            calDailyReminderTime.add(Calendar.DAY_OF_YEAR, 1);
        }

        // Defaults to on; when off, cancel removes any alarm armed earlier with an equal
        // PendingIntent.
        boolean dailyReminderOn = MainApp.PREF_UTIL.getBoolean("daily_reminder", true);
        if (dailyReminderOn) {
            alarmManager.setRepeating(
                    AlarmManager.RTC_WAKEUP,
                    calDailyReminderTime.getTimeInMillis(),
                    AlarmManager.INTERVAL_DAY,
                    pendingIntent);
        } else {
            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     * Also usable for cancelling; the fixed action and request code always give an equal
     * PendingIntent.
     */
    public static PendingIntent getPendingIntent(Context context) {
        Intent intent = new Intent("com.lanvaza.today.ACTION_UPDATE_ONTIME");
        return PendingIntent.getBroadcast(context, AlarmReceiver.BROADCAST_REQUEST_CODE + 1,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
