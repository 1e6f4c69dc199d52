/*
 * Builds the day's reminder notification on the IntentService worker thread. Today's cards are
 * read from the local database, the weather card is dropped, and the rest are ordered by start
 * time with their contents joined into one text. The card count goes in the title, the joined text
 * goes in both the short and the expanded body, and tapping opens MainActivity in a new task. A
 * failed query is logged and nothing is posted.
 */
package com.lanvaza.today.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.lanvaza.client.model.Card;
import com.lanvaza.data.CardDataHelper;
import com.lanvaza.today.R;
import com.lanvaza.today.activity.MainActivity;
import com.lanvaza.today.reciever.AlarmReceiver;
import com.lanvaza.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Started daily by BootReceiver's alarm at the "daily_reminder_time" setting. Posts one
 * notification summing up today's cards; tapping it opens MainActivity.
 */
public class DailyReminderService extends IntentService {

    public static final String TAG = "DailyReminderService";

    /**
     * The same number as the alarm's request code (2079), so each day's summary replaces the last.
     */
    private static final int NOTIFICATION_ID = AlarmReceiver.BROADCAST_REQUEST_CODE + 2;

    public DailyReminderService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        List<Card> todayCards = new ArrayList<Card>();
        try {
            // The weather card is not one of the day's things.
            for (Card card : new CardDataHelper(this).queryTodayCards()) {
                if (card.viewType != Card.WEATHER_VIEW)
                    todayCards.add(card);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "query today cards error", e);
            return;
        }

        // Nothing is posted on an empty day, or after logout, when no cards are left.
        if (todayCards.isEmpty())
            return;

        Collections.sort(todayCards, new Comparator<Card>() {
            @Override
            public int compare(Card lhs, Card rhs) {
                // Every kept card needs a non-null startAt for this comparison; Date.compareTo
                // orders earliest first, so a 9:00 card comes before a 14:00 one.
                return lhs.startAt.compareTo(rhs.startAt);
            }
        });

        StringBuilder contents = new StringBuilder();
        // Cards are joined by a comma and a space, so "Gym", "Lunch" and "Call" give "Gym, Lunch,
        // Call".
        for (Card card : todayCards) {
            if (contents.length() > 0)
                contents.append(", ");
            contents.append(card.content);
        }

        Intent clickIntent = new Intent(this, MainActivity.class);
        clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The notification id is also the request code, so with FLAG_UPDATE_CURRENT each day's tap
        // intent updates the earlier PendingIntent instead of making a second one.
        PendingIntent contentIntent = PendingIntent.getActivity(this, NOTIFICATION_ID,
                clickIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The string resource takes the card count as its format argument.
        String title = getString(R.string.fmt_today_cards, todayCards.size());
        // DEFAULT_ALL turns on the system's default sound, vibration and lights, and setAutoCancel
        // removes the notification once it is tapped.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(contents)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(contents))
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setContentIntent(contentIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }
}
