/*
 * Stores Card objects as rows of the event table and reads them back with filters for separate
 * views: today, a date range, reminders, completed items and tasks. Writes pass through
 * getContentValues and the inherited insert, update and delete helpers against CARD_CONTENT_URI;
 * deleteAll alone opens the database directly under DataProvider.DBLock. Most queries narrow rows
 * in SQL by view type or flags, then filter again in Java on syncStatus, isDeleted, isArchived and
 * the card times. Recurring cards keep their rule as text and are expanded with the RFC 2445
 * DateIterator into per-occurrence Card instances that keep the series' duration.
 */
package com.lanvaza.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.google.ical.compat.javautil.DateIterator;
import com.google.ical.compat.javautil.DateIteratorFactory;
import com.lanvaza.client.model.Card;
import com.lanvaza.client.model.Reminder;
import com.lanvaza.client.model.TodayCalendar;
import com.lanvaza.data.util.Column;
import com.lanvaza.data.util.SQLiteTable;
import com.lanvaza.util.StringUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class CardDataHelper extends BaseDataHelper {
    public CardDataHelper(Context context) {
        super(context);
    }

    // 14 days in milliseconds
    private static final long REMINDER_ADVANCE_TIME = 1209600000L;

    @Override
    protected Uri getContentUri() {
        return DataProvider.CARD_CONTENT_URI;
    }

    /**
     * Only the first recurrence string is kept. A card without one stores an empty string rather
     * than null, which is why the recurrence readers test for blank rules as well as null. Dates
     * become epoch milliseconds, or null when absent.
     */
    private ContentValues getContentValues(Card card) {
        ContentValues values = new ContentValues();
        values.put(CardDbInfo.ID, card._id);
        values.put(CardDbInfo.CID, card._cid);
        values.put(CardDbInfo.TEMP_ID, card.tempId);
        values.put(CardDbInfo.CONTENT, card.content);
        values.put(CardDbInfo.NOTE, card.note);
        values.put(CardDbInfo.START_AT, card.startAt == null?
                null : card.startAt.getTime());
        values.put(CardDbInfo.IS_ARCHIVED, card.isArchived);
        values.put(CardDbInfo.IS_DELETED, card.isDeleted);
        values.put(CardDbInfo.CREATE_AT, card.createdAt == null?
                null : card.createdAt.getTime());
        values.put(CardDbInfo.UPDATE_AT, card.updatedAt == null?
                null : card.updatedAt.getTime());
        if (card.recurrence != null && !card.recurrence.isEmpty()) {
            values.put(CardDbInfo.RECURRENCE, card.recurrence.get(0));
        }
        else {
            values.put(CardDbInfo.RECURRENCE, "");
        }
        values.put(CardDbInfo.REFER, card.refer);
        values.put(CardDbInfo.SOURCE, card.sourceStr);
        values.put(CardDbInfo.SYNC_STATUS, card.syncStatus);
        values.put(CardDbInfo.END_AT, card.endAt == null?
                null : card.endAt.getTime());
        values.put(CardDbInfo.LOCATION, card.location);
        values.put(CardDbInfo.TYPE, card.type);
        values.put(CardDbInfo.VIEW_TYPE, card.viewType);

        // When several popup reminders exist, the last one in the list wins, because each put
        // overwrites the same key. With none, I_REMINDER is left out of the row written.
        if (card.reminder != null && !card.reminder.isEmpty()) {
            for (Reminder r : card.reminder) {
                if (Reminder.METHOD_POPUP.equals(r.method)) {
                    values.put(CardDbInfo.I_REMINDER, r.minutes);
                }
            }
        }

        // buildInviteeStr refreshes inviteesStr from the invitees list before it is stored. A null
        // or empty list leaves the column out of the values.
        if (card.invitees != null && !card.invitees.isEmpty()) {
            card.buildInviteeStr();
            values.put(CardDbInfo.INVITEES, card.inviteesStr);
        }

        values.put(CardDbInfo.CREATOR_ID, card._creatorId);
        values.put(CardDbInfo.CREATOR, card.creatorStr);
        values.put(CardDbInfo.ALERTED, card.alerted);

        return values;
    }

    /**
     * Returns the first row whose ID matches, or null if there is none. The cursor is closed in
     * finally even when fromCursor throws.
     */
    public Card query(String id) {
        Card card = null;
        Cursor cursor = null;
        try{
            cursor = query(null, CardDbInfo.ID + "= ?",
                    new String[]{id}, null);

            if (cursor.moveToFirst()) {
                card = Card.fromCursor(cursor);
            }

        } finally {
            closeCursor(cursor);
        }

        return card;
    }

    public void insert(Card card) {
        ContentValues values = getContentValues(card);
        insert(values);
    }

    public void bulkInsert(List<Card> cards) {
        List<ContentValues> contentValues = new ArrayList<ContentValues>();
        for (Card card : cards) {
            ContentValues values = getContentValues(card);
            contentValues.add(values);
        }

        ContentValues[] valueArray = new ContentValues[contentValues.size()];

        bulkInsert(contentValues.toArray(valueArray));
    }

    public void update(Card card) {
        ContentValues values = getContentValues(card);

        update(values, CardDbInfo.ID + "= ?",
                new String[]{String.valueOf(card._id)});
    }

    public int delete(Card card) {
        return delete(null, CardDbInfo.ID + "= ?",
                new String[]{card._id});
    }

    /**
     * Removes every card whose CID equals the calendar's _id and returns the count from the
     * inherited delete.
     */
    public int deleteByCal(TodayCalendar cal) {
        return delete(null, CardDbInfo.CID + "=?", new String[] {cal._id});
    }

    public int deleteAll() {
        // Works on the database directly rather than through the content URI. It runs under
        // DataProvider.DBLock so it does not overlap other work holding that lock, and it returns
        // the number of rows removed.
        synchronized (DataProvider.DBLock)
        {
            DataProvider.DBHelper dbHelper = DataProvider.getDBHelper();
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            return db.delete(CardDbInfo.TABLE_NAME, "", new String[] {});
        }
    }

    /**
     * Deleting before inserting matters when newCard reuses oldId. The ID column is UNIQUE, so
     * inserting first could clash with the old row.
     */
    public void replace(String oldId, Card newCard) {
        Card oldCard = new Card();
        oldCard._id = oldId;
        delete(oldCard);
        insert(newCard);
    }

    public Card queryByTempId(String tempId) {
        Card card = null;
        Cursor cursor = null;
        try {
            cursor = query(null, CardDbInfo.TEMP_ID + "= ?",
                    new String[]{tempId}, null);

            // On a fresh cursor, moveToNext lands on the first row. Only the first card with this
            // temporary id is read, and null is returned if there is none.
            if (cursor.moveToNext()) {
                card = Card.fromCursor(cursor);
            }

        } finally {
            closeCursor(cursor);
        }

        return card;
    }

    public List<Card> queryOfflineChange() {
        List<Card> cards = new ArrayList<Card>();
        Cursor cursor = null;
        try {
            // Any status numerically above STATUS_SYNCED is returned as a pending local change.
            // The filter therefore depends on the numeric order of the status constants.
            cursor = query(null, CardDbInfo.SYNC_STATUS + ">" + Card.STATUS_SYNCED, null, null);

            while (cursor.moveToNext()) {
                Card card = Card.fromCursor(cursor);
                cards.add(card);
            }

        } finally {
            closeCursor(cursor);
        }

        return cards;
    }

    public List<Card> queryTodayCards() {
        List<Card> resultLst = new ArrayList<Card>();
        Cursor cursor = null;
        String query = CardDbInfo.VIEW_TYPE + "!=?";
        try {
            cursor = query(null, query, new String[] {String.valueOf(Card.TASK_VIEW)}, null);

            while (cursor.moveToNext()) {
                Card card = Card.fromCursor(cursor);
                // A weather card is returned whatever its date or flags. Every other card must not
                // be an images card, must not be archived or deleted (by flag or by sync status),
                // and must give true from happenAt for the current time.
                if (card.viewType == Card.WEATHER_VIEW) {
                    resultLst.add(card);
                    continue;
                }
                if (card.viewType != Card.IMAGES_VIEW
                        && card.syncStatus != Card.STATUS_DELETED
                        && !card.isDeleted && !card.isArchived
                        && card.happenAt(Calendar.getInstance()))
                    resultLst.add(card);
            }

        } finally {
            closeCursor(cursor);
        }

        return resultLst;
    }

    public List<Card> queryForInterval(Calendar calStart, Calendar calEnd) {
        // The window is widened to whole days, from 00:00:00.000 on calStart's day to 23:59:59.999
        // on calEnd's day. Clones are used so the caller's calendars are not changed. When both
        // arguments fall on one day, the window covers exactly that day.
        Calendar calBeginTime = (Calendar)calStart.clone();
        calBeginTime.set(Calendar.HOUR_OF_DAY, 0);
        calBeginTime.set(Calendar.MINUTE, 0);
        calBeginTime.set(Calendar.SECOND, 0);
        calBeginTime.set(Calendar.MILLISECOND, 0);

        Calendar calEndTime = (Calendar)calEnd.clone();
        calEndTime.set(Calendar.HOUR_OF_DAY, 23);
        calEndTime.set(Calendar.MINUTE, 59);
        calEndTime.set(Calendar.SECOND, 59);
        calEndTime.set(Calendar.MILLISECOND, 999);

        List<Card> cards = new ArrayList<Card>();
        Cursor cursor = null;
        // Task, images and weather cards are dropped in SQL, so the Java filters below see only
        // the remaining view types.
        String query = CardDbInfo.VIEW_TYPE + "!=? AND " + CardDbInfo.VIEW_TYPE + "!=?"
                + " AND " + CardDbInfo.VIEW_TYPE + "!=?";
        String selectionArgs[] = new String[] {String.valueOf(Card.TASK_VIEW),
                String.valueOf(Card.IMAGES_VIEW), String.valueOf(Card.WEATHER_VIEW)};

        try {
            cursor = query(null, query, selectionArgs, null);

            while (cursor.moveToNext()) {
                Card card = Card.fromCursor(cursor);

                // Recurrent events are handled by queryRecurrentEventForInterval
                if (card.recurrence == null || card.recurrence.isEmpty() ||
                        !StringUtil.isNotBlank(card.recurrence.get(0))) {
                    // A one-off card with neither time cannot fall in any window, so it is
                    // skipped.
                    if (card.startAt == null && card.endAt == null)
                        continue;
                }
                else
                    continue;

                if (card.syncStatus == Card.STATUS_DELETED || card.isDeleted
                        || card.isArchived)
                    continue;

                // Cards whose refer is feed need only a startAt strictly inside the window. Their
                // endAt is not consulted.
                if ("feed".equals(card.refer) && card.startAt != null
                        && card.startAt.after(calBeginTime.getTime()) && card.startAt.before(calEndTime.getTime())) {
                    cards.add(card);
                    continue;
                }

                if (card.startAt == null || card.endAt == null)
                    continue;

                // Because after and before are strict, a card starting exactly at 00:00:00.000
                // fails this test, though happenAt on the first or last day may still catch it.
                // For example, in a Monday-to-Wednesday window a card from Tuesday 10:00 to 11:00
                // passes here.
                boolean isBetweenStartEnd = card.startAt.after(calBeginTime.getTime())
                        && card.endAt.before(calEndTime.getTime());

                if (card.happenAt(calStart) || card.happenAt(calEnd) || isBetweenStartEnd)
                    cards.add(card);
            }

        } finally {
            closeCursor(cursor);
        }

        return cards;
    }

    public List<Card> queryRecurrentEventForInterval(Calendar calStart, Calendar calEnd) {
        // Builds the same whole-day window as queryForInterval.
        Calendar calBeginTime = (Calendar)calStart.clone();
        calBeginTime.set(Calendar.HOUR_OF_DAY, 0);
        calBeginTime.set(Calendar.MINUTE, 0);
        calBeginTime.set(Calendar.SECOND, 0);
        calBeginTime.set(Calendar.MILLISECOND, 0);

        Calendar calEndTime = (Calendar)calEnd.clone();
        calEndTime.set(Calendar.HOUR_OF_DAY, 23);
        calEndTime.set(Calendar.MINUTE, 59);
        calEndTime.set(Calendar.SECOND, 59);
        calEndTime.set(Calendar.MILLISECOND, 999);

        List<Card> cards = new ArrayList<Card>();
        Cursor cursor = null;
        // The not-null test does not exclude one-off cards, since getContentValues writes an empty
        // string for them. The isBlank check below skips those rows.
        String query = CardDbInfo.VIEW_TYPE + "!=? AND " + CardDbInfo.VIEW_TYPE + "!=?"
                + " AND " + CardDbInfo.VIEW_TYPE + "!=?" + " AND " + CardDbInfo.RECURRENCE
                + " not null";
        String selectionArgs[] = new String[] {String.valueOf(Card.TASK_VIEW),
                String.valueOf(Card.IMAGES_VIEW), String.valueOf(Card.WEATHER_VIEW)};

        try {
            cursor = query(null, query, selectionArgs, null);

            while (cursor.moveToNext()) {
                Card card = Card.fromCursor(cursor);

                if (card.startAt == null || card.endAt == null)
                    continue;

                if (card.syncStatus == Card.STATUS_DELETED || card.isDeleted
                        || card.isArchived)
                    continue;

                String rrule = card.recurrence.get(0);

                try {
                    if (StringUtil.isBlank(rrule))
                        continue;

                    // A rule stored without the prefix or the trailing semicolon is normalised
                    // before parsing, so FREQ=WEEKLY;COUNT=3 becomes RRULE:FREQ=WEEKLY;COUNT=3;.
                    if (!rrule.startsWith("RRULE:"))
                        rrule = "RRULE:" + rrule;
                    if (!rrule.endsWith(";"))
                        rrule = rrule + ";";

                    // Occurrence starts are generated from card.startAt in UTC. The last argument
                    // asks the library for strict parsing, so a malformed rule raises
                    // ParseException instead of being partly ignored.
                    DateIterator startAtIterator = DateIteratorFactory
                            .createDateIterator(rrule, card.startAt, TimeZone.getTimeZone("UTC"), true);

                    // Every occurrence keeps the series' length. A card from 09:00 to 10:30 gives
                    // 5,400,000 ms, so an occurrence starting 09:00 on another day ends at 10:30.
                    long between = card.endAt.getTime() - card.startAt.getTime();

                    while (startAtIterator.hasNext()) {
                        Date rStartAt = startAtIterator.next();
                        Date rEndAt = new Date(rStartAt.getTime() + between);

                        boolean add = false;
                        // An occurrence is kept if it lies wholly inside the window (starting at
                        // its first 00:00 at the earliest), or if it spans the window's start or
                        // its end.
                        if ((!rStartAt.before(calBeginTime.getTime()) && rEndAt.before(calEndTime.getTime()))
                                    || (calBeginTime.getTime().after(rStartAt) && calBeginTime.getTime().before(rEndAt))
                                    || (calEndTime.getTime().after(rStartAt) && calEndTime.getTime().before(rEndAt)))
                            add = true;

                        if (add) {
                            // A new Card built from the series card carries this occurrence's
                            // times. The loop never assigns to the series card's own startAt or
                            // endAt.
                            Card instance = new Card(card);
                            instance.startAt = rStartAt;
                            instance.endAt = rEndAt;

                            cards.add(instance);
                        }

                        // The first occurrence starting after the window ends the loop. It fails
                        // all three tests above, so it is not added. Without this break, a rule
                        // with no COUNT or UNTIL would keep the loop running.
                        if (rStartAt.after(calEndTime.getTime()))
                            break;
                    }

                } catch (ParseException e) {
                    // events with an unparsable rule are skipped
                }
            }

        } finally {
            closeCursor(cursor);
        }

        return cards;
    }

    /**
     * Returns the first weather-view row, or null if none is stored.
     */
    public Card queryWeatherCard() {
        Card card = null;
        Cursor cursor = null;

        String query = CardDbInfo.VIEW_TYPE + "=?";

        try {
            cursor = query(null, query, new String[] {String.valueOf(Card.WEATHER_VIEW)},
                    null);

            if (cursor.moveToFirst()) {
                card = Card.fromCursor(cursor);
            }

        } finally {
            closeCursor(cursor);
        }

        return card;
    }

    public List<Card> queryForReminders() {
        List<Card> cards = new ArrayList<Card>();
        Cursor cursor = null;

        // Rows with ireminder of -1 or lower are left out. The archived, deleted and alerted
        // columns pass only when below 1, that is, false.
        String query = CardDbInfo.I_REMINDER + ">-1 AND " + CardDbInfo.IS_ARCHIVED + "<1 AND "
                + CardDbInfo.IS_DELETED+ "<1 AND " + CardDbInfo.ALERTED + "<1";

        try {
            cursor = query(null, query, null, null);

            while (cursor.moveToNext()) {
                Card card = Card.fromCursor(cursor);

                // Recurring cards are expanded into occurrences and each occurrence is tested.
                // One-off cards are tested as stored.
                if (card.isRecurrent()) {
                    String rrule = card.recurrence.get(0);
                    try {
                        // As in queryRecurrentEventForInterval, a series needs both its times.
                        if (StringUtil.isBlank(rrule) || card.startAt == null || card.endAt == null)
                            continue;

                        if (!rrule.startsWith("RRULE:"))
                            rrule = "RRULE:" + rrule;
                        if (!rrule.endsWith(";"))
                            rrule = rrule + ";";

                        DateIterator startAtIterator = DateIteratorFactory
                                .createDateIterator(rrule, card.startAt,
                                        TimeZone.getTimeZone("UTC"), true);

                        long between = card.endAt.getTime() - card.startAt.getTime();

                        Date dateBorder = new Date(System.currentTimeMillis() + REMINDER_ADVANCE_TIME); //instance that more than 14 days later will not set alarm now

                        while (startAtIterator.hasNext()) {
                            Date rStartAt = startAtIterator.next();
                            Date rEndAt = new Date(rStartAt.getTime() + between);

                            Card instance = new Card(card);
                            instance.startAt = rStartAt;
                            instance.endAt = rEndAt;

                            if (shouldSetAlarm(instance))
                                cards.add(instance);

                            // The occurrence that first crosses the border has already been tested
                            // and may have been added. The list can therefore hold one occurrence
                            // starting just past the border. The break also ends rules that have
                            // no end.
                            if (rStartAt.after(dateBorder))
                                break;
                        }
                    } catch (ParseException e) {}

                } else if (shouldSetAlarm(card))
                    cards.add(card);
            }

        } finally {
            closeCursor(cursor);
        }

        return cards;
    }

    private boolean shouldSetAlarm(Card card) {
        // The lead time is the stored reminder in minutes, so a value of 15 gives 15 × 60 × 1000 =
        // 900,000 ms.
        long aheadTimeMillis = card.iReminder * 60 * 1000;
        Calendar calNow = Calendar.getInstance();
        calNow.set(Calendar.SECOND, 0);
        calNow.set(Calendar.MILLISECOND, 0);

        // Now is truncated to the minute. With now at 10:07:42 and a 15-minute lead, the cut-off
        // is 10:22:00. A card starting 10:30 returns true, one starting 10:20 returns false, and a
        // card with no startAt returns false.
        return card.startAt != null && card.startAt.after(
                new Date(calNow.getTimeInMillis() + aheadTimeMillis));
    }

    public List<Card> queryForTaskReminders() {
        List<Card> cards = new ArrayList<Card>();
        Cursor cursor = null;
        // Selects tasks not yet alerted. Unlike shouldSetAlarm, no reminder lead is applied.
        String query = CardDbInfo.VIEW_TYPE + "=? AND " + CardDbInfo.ALERTED + "<1";

        try {
            cursor = query(null, query, new String[]{String.valueOf(Card.TASK_VIEW)}, null);

            while (cursor.moveToNext()) {
                Card card = Card.fromCursor(cursor);

                //If card.startAt is a future date, add to cards
                if (card.startAt != null) {
                    Calendar calNow = Calendar.getInstance();
                    calNow.set(Calendar.SECOND, 0);
                    calNow.set(Calendar.MILLISECOND, 0);

                    // Only tasks starting after the current minute are kept. With now at 10:07:42
                    // the cut-off is 10:07:00, so a task at 10:07:30 still qualifies.
                    if (card.startAt.after(
                            new Date(calNow.getTimeInMillis()))) {
                        cards.add(card);
                    }
                }
            }

        } finally {
            closeCursor(cursor);
        }

        return cards;
    }


    /*
     * Cards referred from "feed" are not included.
    */
    public List<Card> queryComplete() {
        List<Card> cards = new ArrayList<Card>();
        // In SQL, a NULL refer makes refer != 'feed' not true. Cards with no refer are therefore
        // left out as well, not only feed cards.
        String query = CardDbInfo.VIEW_TYPE + "!=? AND " + CardDbInfo.REFER + "!=?"
                + " AND " + CardDbInfo.VIEW_TYPE + "!=?";

        String[] selectionArgs = new String[] {String.valueOf(Card.WEATHER_VIEW),
                "feed", String.valueOf(Card.TASK_VIEW)};
        Cursor cursor = null;
        try {
            cursor = query(null, query, selectionArgs, null);

            while (cursor.moveToNext()) {
                Card card = Card.fromCursor(cursor);

                if (card.isDeleted || card.syncStatus == Card.STATUS_DELETED
                        || card.endAt == null)
                    continue;

                // A card counts as complete once its end is in the past or it is archived. A card
                // without endAt was already skipped above, even if archived.
                if (card.endAt.before(new Date()) || card.isArchived)
                    cards.add(card);
            }

        } finally {
            closeCursor(cursor);
        }

        // No sort order is passed, so the result is the cursor's order reversed: rows A, B, C come
        // back as C, B, A.
        Collections.reverse(cards);
        return cards;
    }

    public List<Card> queryTodoTask() {
        List<Card> cards = new ArrayList<Card>();
        String query = CardDbInfo.VIEW_TYPE + "=? AND " + CardDbInfo.IS_ARCHIVED + "=0";
        // Sorts newest update first. update_at holds epoch milliseconds, so a descending numeric
        // sort gives that order.
        String sortOrder = CardDbInfo.UPDATE_AT + " desc";
        Cursor cursor = null;
        try {
            cursor = query(null, query, new String[] {String.valueOf(Card.TASK_VIEW)},
                    sortOrder);

            while (cursor.moveToNext()) {
                Card card = Card.fromCursor(cursor);

                if (card.isDeleted || card.syncStatus == Card.STATUS_DELETED)
                    continue;

                cards.add(card);
            }

        } finally {
            closeCursor(cursor);
        }

        return cards;
    }

    public List<Card> queryCompletedTask() {
        List<Card> cards = new ArrayList<Card>();
        // The counterpart of queryTodoTask: it returns archived tasks with the same ordering and
        // the same deletion filter.
        String query = CardDbInfo.VIEW_TYPE + "=? AND " + CardDbInfo.IS_ARCHIVED + "!=0";
        String sortOrder = CardDbInfo.UPDATE_AT + " desc";
        Cursor cursor = null;
        try {
            cursor = query(null, query, new String[] {String.valueOf(Card.TASK_VIEW)},
                    sortOrder);

            while (cursor.moveToNext()) {
                Card card = Card.fromCursor(cursor);

                if (card.isDeleted || card.syncStatus == Card.STATUS_DELETED)
                    continue;

                cards.add(card);
            }

        } finally {
            closeCursor(cursor);
        }

        return cards;
    }

    /**
     * Implementing BaseColumns adds its _ID and _COUNT names, but the key used by every lookup
     * here is the UNIQUE text column id.
     */
    public static class CardDbInfo implements BaseColumns {
        private CardDbInfo() {};

        public static final String TABLE_NAME = "event";
        public static final String ID = "id";
        public static final String TEMP_ID = "temp_id";
        public static final String CID = "cid";
        public static final String CONTENT = "content";
        public static final String NOTE = "note";
        public static final String START_AT = "start_at";
        public static final String END_AT = "end_at";
        public static final String LOCATION = "location";
        public static final String IS_ARCHIVED = "is_archived";
        public static final String IS_DELETED = "is_deleted";
        public static final String CREATE_AT = "create_at";
        public static final String UPDATE_AT = "update_at";
        public static final String RECURRENCE = "recurrence";
        public static final String REFER = "refer";
        public static final String SOURCE = "source";
        public static final String SYNC_STATUS = "sync_status";
        public static final String TYPE = "type";
        public static final String I_REMINDER = "ireminder";
        public static final String VIEW_TYPE = "view_type";
        public static final String INVITEES = "invitees";
        public static final String CREATOR_ID = "creator_id";
        public static final String CREATOR = "creator";
        public static final String ALERTED = "alerted";

        public static final SQLiteTable TABLE = new SQLiteTable(TABLE_NAME)
                .addColumn(ID, Column.Constraint.UNIQUE, Column.DataType.TEXT)
                .addColumn(TEMP_ID, Column.DataType.TEXT)
                .addColumn(CID, Column.DataType.TEXT)
                .addColumn(CONTENT, Column.DataType.TEXT)
                .addColumn(NOTE, Column.DataType.TEXT)
                .addColumn(START_AT, Column.DataType.DATETIME)
                .addColumn(END_AT, Column.DataType.DATETIME)
                .addColumn(LOCATION, Column.DataType.TEXT)
                .addColumn(IS_ARCHIVED, Column.DataType.BOOLEAN)
                .addColumn(IS_DELETED, Column.DataType.BOOLEAN)
                .addColumn(CREATE_AT, Column.DataType.DATETIME)
                .addColumn(UPDATE_AT, Column.DataType.DATETIME)
                .addColumn(RECURRENCE, Column.DataType.TEXT)
                .addColumn(REFER, Column.DataType.TEXT)
                .addColumn(SOURCE, Column.DataType.TEXT)
                .addColumn(SYNC_STATUS, Column.DataType.INTEGER)
                .addColumn(TYPE, Column.DataType.TEXT)
                .addColumn(I_REMINDER, Column.DataType.INTEGER)
                .addColumn(VIEW_TYPE, Column.DataType.INTEGER)
                .addColumn(INVITEES, Column.DataType.TEXT)
                .addColumn(CREATOR_ID, Column.DataType.TEXT)
                .addColumn(CREATOR, Column.DataType.TEXT)
                .addColumn(ALERTED, Column.DataType.BOOLEAN);

    }
}
