/*
 * Reads and edits the device calendar through CalendarContract and turns event instances in a time
 * range into Card objects for chosen accounts. queryInstanceForRange does the conversion, and
 * queryTodayInstances calls it for the rest of today. The event id that the conversion stores in
 * card.sourceStr is what updateEvent later parses to find the event. The cards' fields are read by
 * column position, so they depend on the order of INSTANCE_PROJECTION.
 */
package com.lanvaza.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.text.format.DateUtils;

import com.lanvaza.client.model.Card;
import com.lanvaza.util.DateUtil;
import com.lanvaza.util.LogUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LocalCalDataHelper {
    private Context context;

    public LocalCalDataHelper(Context context) {
        this.context = context;
    }

    public final static String TAG = LocalCalDataHelper.class.getSimpleName();
    public static final String[] CAL_PROJECTION = new String[]{
            Calendars._ID,                           // 0
            Calendars.ACCOUNT_NAME,                  // 1
            Calendars.CALENDAR_DISPLAY_NAME,         // 2
            Calendars.OWNER_ACCOUNT,                 // 3
            Calendars.ACCOUNT_TYPE,                  // 4
            Calendars.VISIBLE,                       // 5
            Calendars.CALENDAR_ACCESS_LEVEL,         // 6
            Calendars.CALENDAR_COLOR
    };
    public static final String[] EVENT_PROJECTION = new String[]{
            Events._ID,
            Events.ACCOUNT_NAME,
            Events.TITLE,
            Events.DTSTART,
            Events.DTEND,
            Events.RRULE,
            Events.EVENT_LOCATION,
            Events.DESCRIPTION,
            Events.OWNER_ACCOUNT,
    };
    /**
     * queryInstanceForRange reads these columns by position: 0 instance id, 1 event id, 2 title, 3
     * begin, 4 end, 5 location and 6 owner account. Reordering this array changes which value
     * lands in each Card field.
     */
    public static final String[] INSTANCE_PROJECTION = new String[]{
            Instances._ID,                      // 0
            Instances.EVENT_ID,
            Instances.TITLE,                   // 2
            Instances.BEGIN,                   // 3
            Instances.END,
            Instances.EVENT_LOCATION,

            Instances.OWNER_ACCOUNT,         // 6
    };

    /**
     * Returns the calendars whose access level is above -1, or null if the query throws. The
     * caller owns the cursor and must close it.
     */
    public Cursor queryCal() {
        Cursor cur = null;
        try {
            // Make the query.
            ContentResolver cr = context.getContentResolver();
            Uri uri = Calendars.CONTENT_URI;
            String selection = "(" + Calendars.CALENDAR_ACCESS_LEVEL + " > -1" + ")";
            cur = cr.query(uri, CAL_PROJECTION, selection, new String[]{},
                    null);
        } catch (Exception e) {
        }
        return cur;

    }

    /**
     * Only logs each event. The selection has one placeholder and accountNames supplies its value,
     * so the array should hold exactly one name.
     */
    public void queryEvent(String[] accountNames) {
        ContentResolver cr = context.getContentResolver();
        Uri uri = Events.CONTENT_URI;
        // Submit the query and get a Cursor object back.
        String selection = Events.ACCOUNT_NAME + " = ?";
        Cursor cur = cr.query(uri, EVENT_PROJECTION, selection, accountNames, null);
        // Use the cursor to step through the returned records
        while (cur.moveToNext()) {
            // Get the field values
            String name = cur.getString(cur.getColumnIndex(Events.ACCOUNT_NAME));
            String title = cur.getString(cur.getColumnIndex(Events.TITLE));
            String desc = cur.getString(cur.getColumnIndex(Events.DESCRIPTION));
            String start = cur.getString(cur.getColumnIndex(Events.DTSTART));
            String end = cur.getString(cur.getColumnIndex(Events.DTEND));
            LogUtil.d("event", " |account name:" + name + " |title:" + title + " |desc:" + desc + " |start:" + start + " |end:" + end);
        }
        cur.close();
    }

    /**
     * The range starts at the current moment rather than at midnight and runs to the end of today
     * as DateUtil.getDateEnd computes it.
     */
    public List<Card> queryTodayInstances(String[] accountNames) {
        long todayBegin = System.currentTimeMillis();
        long todayEnd = DateUtil.getDateEnd(new Date()).getTime();
        return queryInstanceForRange(accountNames, todayBegin, todayEnd);
    }

    /**
     * Compares each instance's owner account with every name in accountNames, so a name listed
     * twice gives two cards for the same instance. Any exception is swallowed, and the cards built
     * so far are returned.
     */
    public List<Card> queryInstanceForRange(String[] accountNames, long begin, long end) {
        List<Card> cards = new ArrayList<>();
        Cursor cur = null;
        try {
            cur = Instances.query(context.getContentResolver(), INSTANCE_PROJECTION, begin, end);
            while (cur.moveToNext()) {
                for (String account : accountNames) {
                    if (account.equals(cur.getString(6))) {
                        Card card = new Card();
                        card.refer = "local_cal";
                        card._id = "" + cur.getInt(0);
                        // A missing title becomes the text "null" through the string
                        // concatenation.
                        card.content = "" + cur.getString(2);
                        long startTime = cur.getLong(3);
                        card.startAt = new Date(startTime);
                        long endTime = cur.getLong(4);
                        if (endTime == 0) {
                            // An end of 0 becomes one day after the start.
                            endTime = startTime + DateUtils.DAY_IN_MILLIS;
                        }
                        card.endAt = new Date(endTime);
                        card.location = cur.getString(5);
                        // Holds the event id, which updateEvent parses back into a long.
                        card.sourceStr = String.valueOf(cur.getInt(1));
                        card.viewType = Card.EVENT_VIEW;
                        cards.add(card);
                    }
                }
            }
        } catch (Exception e) {

        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return cards;
    }

    /**
     * Deletes the event row itself, so a recurring event loses every instance.
     */
    public void deleteEvent(long eventId) {
        ContentResolver cr = context.getContentResolver();
        Uri deleteUri = ContentUris.withAppendedId(Events.CONTENT_URI, eventId);
        cr.delete(deleteUri, null, null);
    }

    /**
     * card.sourceStr must be a numeric event id, and startAt and endAt must be set, because the
     * parse and getTime calls use them.
     */
    public void updateEvent(Card card) {
        long eventId = Long.valueOf(card.sourceStr);
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        Uri updateUri = ContentUris.withAppendedId(Events.CONTENT_URI, eventId);
        values.put(Events.TITLE, card.content);
        values.put(Events.EVENT_LOCATION, card.location);
        values.put(Events.DTSTART, card.startAt.getTime());
        values.put(Events.DTEND, card.endAt.getTime());
        cr.update(updateUri, values, null, null);
    }
}
