/*
 * Keeps the system alarms for card reminders in step with the database. onHandleIntent picks which
 * of the two reminder lists to reset. For each list, resetAlarms sets one RTC_WAKEUP alarm per
 * card that qualifies, cancels the request codes recorded on the last run that were not set again,
 * and records the new codes. The stored code sets are the only record of what was scheduled, so
 * each run must save them for the next run to cancel stale alarms.
 */
package com.lanvaza.today.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lanvaza.client.model.Card;
import com.lanvaza.data.CardDataHelper;
import com.lanvaza.today.reciever.AlarmReceiver;
import com.lanvaza.util.LogUtil;
import com.lanvaza.util.PrefUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Sets an AlarmReceiver alarm for every coming reminder and cancels the ones set last time that
 * no longer apply. The optional int extra "alarm_type" limits the reset to events (1) or tasks
 * (2); without it both are reset.
 */
public class ResetAlarmService extends IntentService {

    public static final String TAG = "ResetAlarmService";
    private static final String EXTRA_ALARM_TYPE = "alarm_type";
    private static final int ALARM_TYPE_EVENT = 1;
    private static final int ALARM_TYPE_TASK = 2;

    /**
     * Kept apart from the main preferences, which logout clears, so the alarms set before a
     * logout can still be cancelled after it.
     */
    private static final String PREF_ALARM = "pref_alarm";
    private static final String KEY_EVENT_CODES = "alarm_event_codes";
    private static final String KEY_TASK_CODES = "alarm_task_codes";

    public ResetAlarmService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any value other than 1 or 2 resets both lists, including the 0 given by a null intent or
        // an absent extra.
        int type = intent == null ? 0 : intent.getIntExtra(EXTRA_ALARM_TYPE, 0);
        CardDataHelper dataHelper = new CardDataHelper(this);
        PrefUtil prefUtil = PrefUtil.make(this, PREF_ALARM);

        // Events are reset before tasks, so an exception in the event reset skips the task reset
        // for this run.
        try {
            if (type != ALARM_TYPE_TASK) {
                resetAlarms(prefUtil, KEY_EVENT_CODES, dataHelper.queryForReminders(), false);
            }
            if (type != ALARM_TYPE_EVENT) {
                resetAlarms(prefUtil, KEY_TASK_CODES, dataHelper.queryForTaskReminders(), true);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "reset alarms error", e);
        }
    }

    /**
     * An event fires iReminder minutes before its start; a task fires at its start. Cards
     * pending deletion, deleted or archived get no alarm, and task cards are left to the task
     * reset.
     */
    private void resetAlarms(PrefUtil prefUtil, String key, List<Card> cards, boolean isTask) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Codes are kept as strings because SharedPreferences stores only string sets.
        Set<String> newCodes = new HashSet<String>();

        for (Card card : cards) {
            // A card skipped here gets no new code, so any alarm recorded for it on the last run
            // is cancelled below.
            if (card.startAt == null || card.syncStatus == Card.STATUS_DELETED
                    || card.isDeleted || card.isArchived)
                continue;
            if (!isTask && card.viewType == Card.TASK_VIEW)
                continue;

            // An event starting at 10:00 with iReminder 15 fires at 9:45. The 1000L makes the
            // product a long, and a trigger time already past fires at once.
            long triggerAt = isTask ? card.startAt.getTime()
                    : card.startAt.getTime() - card.iReminder * 60 * 1000L;
            int requestCode = getRequestCode(card);

            Intent alarmIntent = getAlarmIntent();
            alarmIntent.putExtra(AlarmReceiver.BUNDLE_CARD, card);
            alarmIntent.putExtra(AlarmReceiver.BUNDLE_REQUEST_CODE, requestCode);
            // A PendingIntent with the same code and action is reused and its extras are replaced,
            // and set() with it replaces the earlier alarm, so a rerun does not double an
            // occurrence's alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, requestCode,
                    alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);

            newCodes.add(String.valueOf(requestCode));
        }

        // The alarms set last time whose card or occurrence is gone are cancelled. FLAG_NO_CREATE
        // gives null for those no longer held, e.g. after a reboot.
        for (String oldCode : prefUtil.getStringSet(key)) {
            if (newCodes.contains(oldCode))
                continue;
            // PendingIntents match on action, component and request code, not on extras, so a bare
            // alarm intent finds the one set with the card attached.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this,
                    Integer.parseInt(oldCode), getAlarmIntent(),
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (pendingIntent != null) {
                alarmManager.cancel(pendingIntent);
                // Cancelling the PendingIntent as well drops the system's record of it, so a later
                // FLAG_NO_CREATE lookup for this code gives null.
                pendingIntent.cancel();
            }
        }

        // This is saved only after the whole list is done, so a run stopped by an exception leaves
        // the previous codes recorded for the next run.
        prefUtil.putStringSet(key, newCodes);
        LogUtil.d(TAG, key + ": " + newCodes.size() + " alarms set");
    }

    /**
     * The card id and the occurrence start make the code, so each occurrence of a recurring card
     * has its own alarm and keeps its code between resets.
     */
    private static int getRequestCode(Card card) {
        // The id and the millisecond start are joined as a string, and that string's hash is the
        // request code.
        return (card._id + card.startAt.getTime()).hashCode();
    }

    private Intent getAlarmIntent() {
        Intent intent = new Intent(this, AlarmReceiver.class);
        intent.setAction(AlarmReceiver.ACTION_ALARM_NOTIFICATION);
        return intent;
    }
}
