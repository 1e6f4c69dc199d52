/*
 * Copies one row of the Android calendar provider's Calendars table into plain public fields
 * through fromCursor.
 */
package com.lanvaza.data.model;

import android.database.Cursor;
import android.provider.CalendarContract;

public class LocalCalendar {
    public String displayName;
    public String accountName;
    public String own_account;
    public int color;
    public String accountType;
    public int id;

    /**
     * Each column is looked up by name, so the cursor's projection must contain all six Calendars
     * columns; a missing one gives index -1, which the getters do not accept.
     */
    public static LocalCalendar fromCursor(Cursor cursor) {
        LocalCalendar info = new LocalCalendar();
        info.id = cursor.getInt(cursor.getColumnIndex(CalendarContract.Calendars._ID));
        info.displayName = cursor.getString(cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME));
        info.accountName = cursor.getString(cursor.getColumnIndex(CalendarContract.Calendars.ACCOUNT_NAME));
        info.own_account = cursor.getString(cursor.getColumnIndex(CalendarContract.Calendars.OWNER_ACCOUNT));
        info.color = cursor.getInt(cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_COLOR));
        info.accountType = cursor.getString(cursor.getColumnIndex(CalendarContract.Calendars.ACCOUNT_TYPE));
        return info;
    }
}
