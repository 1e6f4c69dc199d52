/*
 * Holds one calendar row read from an Android database cursor. Snake_case columns map onto fields,
 * stored integers become booleans and stored millisecond times become dates.
 */
package com.lanvaza.client.model;

import android.database.Cursor;

import java.util.Date;

public class TodayCalendar {
    public String name;
    public String logo;
    public String description;
    public Date createdAt;
    public Date updatedAt;
    public String _ownerId;
    public String _userId;
    public boolean isSync;
    public String _id;
    public boolean visible;

    /**
     * Looks up every column by name, so the order of columns in the query does not matter. The id
     * column fills _id. is_sync and visible are true for any value above zero, so 1 gives true and
     * 0 gives false. A stored time of 0 gives a null date rather than the epoch: create_at 0
     * leaves createdAt null, while 1000 gives one second past the epoch.
     */
    public static TodayCalendar fromCursor(Cursor cursor) {
        TodayCalendar todayCalendar = new TodayCalendar();
        int colId = cursor.getColumnIndex("id");
        todayCalendar._id = cursor.getString(colId);
        colId = cursor.getColumnIndex("name");
        todayCalendar.name = cursor.getString(colId);
        colId = cursor.getColumnIndex("logo");
        todayCalendar.logo = cursor.getString(colId);
        colId = cursor.getColumnIndex("description");
        todayCalendar.description = cursor.getString(colId);
        colId = cursor.getColumnIndex("owner_id");
        todayCalendar._ownerId = cursor.getString(colId);
        colId = cursor.getColumnIndex("user_id");
        todayCalendar._userId = cursor.getString(colId);
        colId = cursor.getColumnIndex("is_sync");
        todayCalendar.isSync = cursor.getInt(colId) > 0;
        colId = cursor.getColumnIndex("visible");
        todayCalendar.visible = cursor.getInt(colId) > 0;
        colId = cursor.getColumnIndex("create_at");
        long time = cursor.getLong(colId);
        todayCalendar.createdAt = time == 0 ? null : new Date(time);
        colId = cursor.getColumnIndex("update_at");
        time = cursor.getLong(colId);
        todayCalendar.updatedAt = time == 0 ? null : new Date(time);
        return todayCalendar;
    }

    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof TodayCalendar) {
            if (((TodayCalendar) o)._id != null) {
                return ((TodayCalendar) o)._id.equals(this._id);
            }
            return super.equals(o);
        }
        return false;
    }
}
