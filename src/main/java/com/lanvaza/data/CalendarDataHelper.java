/*
 * Converts TodayCalendar objects to and from rows of the Calendar table, keyed by the text column
 * ID. Reads and writes go through the query, bulkInsert, update and delete helpers of
 * BaseDataHelper against the URI from getContentUri, and getContentValues builds every row written
 * that way. deleteAll instead opens the writable database directly under DataProvider.DBLock.
 * CalendarDbInfo holds the column names and the SQLiteTable schema built from them.
 */
package com.lanvaza.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.lanvaza.client.model.TodayCalendar;
import com.lanvaza.data.util.Column;
import com.lanvaza.data.util.SQLiteTable;

import java.util.ArrayList;
import java.util.List;

public class CalendarDataHelper extends BaseDataHelper {
    private Context context;

    public CalendarDataHelper(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Every inherited query, insert, update and delete call in this class targets this URI.
     */
    @Override
    protected Uri getContentUri() {
        return DataProvider.CALENDAR_URI;
    }

    /**
     * Dates are stored as epoch milliseconds, so a date one second after 1970-01-01T00:00:00 UTC
     * becomes 1000. A null date is put as null instead of calling getTime() on it.
     */
    private ContentValues getContentValues(TodayCalendar calendar) {
        ContentValues values = new ContentValues();
        values.put(CalendarDbInfo.ID, calendar._id);
        values.put(CalendarDbInfo.NAME, calendar.name);
        values.put(CalendarDbInfo.LOGO, calendar.logo);
        values.put(CalendarDbInfo.DESCRIPTION, calendar.description);
        values.put(CalendarDbInfo.OWNER_ID, calendar._ownerId);
        values.put(CalendarDbInfo.USER_ID, calendar._userId);
        values.put(CalendarDbInfo.IS_SYNC, calendar.isSync);
        values.put(CalendarDbInfo.VISIBLE, calendar.visible);
        values.put(CalendarDbInfo.CREATED_AT, calendar.createdAt == null ?
                null : calendar.createdAt.getTime());
        values.put(CalendarDbInfo.UPDATE_AT, calendar.updatedAt == null ?
                null : calendar.updatedAt.getTime());

        return values;
    }

    /**
     * With no projection, selection or sort order, every row comes back in the order the provider
     * yields. The finally block closes the cursor even when fromCursor throws.
     */
    public List<TodayCalendar> queryAll() {
        List<TodayCalendar> result = new ArrayList<TodayCalendar>();
        Cursor cursor = null;

        try {
            cursor = query(null, null, null, null);
            while (cursor.moveToNext()) {
                TodayCalendar cal = TodayCalendar.fromCursor(cursor);
                result.add(cal);
            }

        } finally {
            closeCursor(cursor);
        }

        return result;
    }

    public void bulkInsert(List<TodayCalendar> calendars) {
        List<ContentValues> contentValues = new ArrayList<ContentValues>();
        for (TodayCalendar cal : calendars) {
            contentValues.add(getContentValues(cal));
        }

        // The array is sized to the list, so toArray fills it in place. An empty input list passes
        // an empty array to the inherited bulkInsert.
        ContentValues[] valueArray = new ContentValues[contentValues.size()];

        bulkInsert(contentValues.toArray(valueArray));
    }

    public void update(TodayCalendar calendar) {
        ContentValues values = getContentValues(calendar);

        // Rows are matched on the ID column, which the schema marks UNIQUE, so at most one row is
        // targeted.
        update(values, CalendarDbInfo.ID + "=?", new String[] { calendar._id });
    }

    public int delete(TodayCalendar calendar) {
        return delete(null, CalendarDbInfo.ID + "=?", new String[] { calendar._id });
    }

    public int deleteAll() {
        // Skips the content URI and works on the shared database helper. Holding
        // DataProvider.DBLock keeps this delete from running alongside other code that takes the
        // same lock. The result is the number of rows the database reports removed.
        synchronized (DataProvider.DBLock)
        {
            DataProvider.DBHelper dbHelper = DataProvider.getDBHelper();
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            return db.delete(CalendarDbInfo.TABLE_NAME, "", null);
        }
    }

    public TodayCalendar queryCalendarById(String id) {
        TodayCalendar calendar = null;
        String selection = CalendarDbInfo.ID + "=?";
        Cursor cursor = null;

        try {
            cursor = query(null, selection, new String[] {id}, null);

            // Only the first matching row is read. With no match the method returns null, so
            // callers must check for it.
            if (cursor.moveToFirst()) {
                calendar = TodayCalendar.fromCursor(cursor);
            }
        } finally {
            closeCursor(cursor);
        }

        return calendar;
    }

    /**
     * Holds constants only, as the private constructor shows. TABLE turns the names into the
     * schema, with ID marked UNIQUE.
     */
    public static class CalendarDbInfo {
        private CalendarDbInfo() {};

        public static final String TABLE_NAME = "Calendar";
        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String LOGO = "logo";
        public static final String DESCRIPTION = "description";
        public static final String OWNER_ID = "owner_id";
        public static final String USER_ID = "user_id";
        public static final String IS_SYNC = "is_sync";
        public static final String VISIBLE = "visible";
        /**
         * The column is named create_at although the constant is CREATED_AT. This is the same name
         * CardDbInfo.CREATE_AT uses.
         */
        public static final String CREATED_AT = "create_at";
        public static final String UPDATE_AT = "update_at";

        public static final SQLiteTable TABLE = new SQLiteTable(TABLE_NAME)
                .addColumn(ID, Column.Constraint.UNIQUE, Column.DataType.TEXT)
                .addColumn(NAME, Column.DataType.TEXT)
                .addColumn(LOGO, Column.DataType.TEXT)
                .addColumn(DESCRIPTION, Column.DataType.TEXT)
                .addColumn(OWNER_ID, Column.DataType.TEXT)
                .addColumn(USER_ID, Column.DataType.TEXT)
                .addColumn(IS_SYNC, Column.DataType.BOOLEAN)
                .addColumn(VISIBLE, Column.DataType.BOOLEAN)
                .addColumn(CREATED_AT, Column.DataType.DATETIME)
                .addColumn(UPDATE_AT, Column.DataType.DATETIME);

    }
}
