/*
 * Maps Notification objects to rows of the local Notification table and back, going through the
 * base helper's insert, update, query and delete calls on DataProvider.NOTIFICATION_URI.
 * getContentValues is the one conversion point used by insert, update and bulkInsert. It turns the
 * event object and sender into JSON with a shared Gson instance and also writes those strings back
 * onto the notification. Both list queries return rows newest first by created_at and rebuild each
 * object with Notification.fromCursor. deleteAll does not use the content URI: it deletes directly
 * on the writable database while holding DataProvider.DBLock.
 */
package com.lanvaza.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.google.gson.Gson;
import com.lanvaza.client.model.Card;
import com.lanvaza.client.model.Notification;
import com.lanvaza.client.model.Sender;
import com.lanvaza.client.model.convert.GsonProvider;
import com.lanvaza.data.util.Column;
import com.lanvaza.data.util.SQLiteTable;

import java.util.ArrayList;
import java.util.List;

public class NotificationDataHelper extends BaseDataHelper {

    private Gson gson = GsonProvider.getInstance();

    @Override
    protected Uri getContentUri() {
        return DataProvider.NOTIFICATION_URI;
    }

    public static class NotificationDbInfo {
        public static final String TABLE_NAME = "Notification";
        public static final String ID = "id";
        public static final String EVENT_NAME = "event_name";
        public static final String EVENT_OBJ_TYPE = "event_obj_type";
        public static final String CONTENT = "content";
        public static final String IS_READ = "is_read";
        public static final String CREATED_AT = "created_at";
        /**
         * Although the column is named event_obj_id, getContentValues stores the JSON form of the
         * event object in it.
         */
        public static final String EVENT_OBJ_JSON = "event_obj_id";
        public static final String SENDER = "sender";

        /**
         * ID is unique text, so a second row with the same id is rejected by the constraint.
         * CREATED_AT is declared DATETIME but receives epoch milliseconds from getContentValues.
         */
        public static final SQLiteTable TABLE =
                new SQLiteTable(TABLE_NAME)
                        .addColumn(ID, Column.Constraint.UNIQUE, Column.DataType.TEXT)
                        .addColumn(EVENT_NAME, Column.DataType.TEXT)
                        .addColumn(EVENT_OBJ_TYPE, Column.DataType.TEXT)
                        .addColumn(CONTENT, Column.DataType.TEXT)
                        .addColumn(IS_READ, Column.DataType.BOOLEAN)
                        .addColumn(CREATED_AT, Column.DataType.DATETIME)
                        .addColumn(EVENT_OBJ_JSON, Column.DataType.TEXT)
                        .addColumn(SENDER, Column.DataType.TEXT);


        private NotificationDbInfo() {
        }
    }

    private Context context;

    public NotificationDataHelper(Context context) {
        super(context);
        this.context = context;
    }
    /**
     * Mutates its argument: eventObjJson and strSender on the passed notification are overwritten
     * with freshly serialized JSON each time it is called.
     */
    private ContentValues getContentValues(Notification notification) {
        ContentValues values = new ContentValues();
        values.put(NotificationDbInfo.ID, notification._id);
        values.put(NotificationDbInfo.EVENT_NAME, notification.eventName);
        values.put(NotificationDbInfo.EVENT_OBJ_TYPE, notification.eventObjType);
        values.put(NotificationDbInfo.CONTENT, notification.content);
        values.put(NotificationDbInfo.IS_READ, notification.isRead);
        // A null date stays null. Otherwise it is stored as milliseconds, so a later time gives a
        // larger number and "created_at desc" puts the newest notification first.
        values.put(NotificationDbInfo.CREATED_AT, notification.createdAt == null ? null : notification.createdAt.getTime());

        // Serialized as a Card regardless of the runtime type of eventObj. Gson writes a null
        // eventObj as the text "null".
        notification.eventObjJson = gson.toJson(notification.eventObj, Card.class);
        values.put(NotificationDbInfo.EVENT_OBJ_JSON, notification.eventObjJson);

        notification.strSender = gson.toJson(notification.sender, Sender.class);
        values.put(NotificationDbInfo.SENDER, notification.strSender);

        return values;
    }

    public void insert(Notification notification) {
        ContentValues values = getContentValues(notification);
        insert(values);
    }

    public void update(Notification notification) {
        ContentValues values = getContentValues(notification);
        // Matches on the id column, so only the row whose id equals this notification's _id is
        // rewritten.
        update(values, NotificationDbInfo.ID + "=?", new String[] {String.valueOf(notification._id)});
    }

    public List<Notification> queryUnread() {
        List<Notification> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Unread rows are those whose is_read boolean was stored as 0 (false).
            cursor = query(null, NotificationDbInfo.IS_READ + "=0", null, NotificationDbInfo.CREATED_AT + " desc");
            while (cursor.moveToNext()) {
                Notification notification = Notification.fromCursor(cursor);
                list.add(notification);
            }
        } finally {
            // Runs in finally so the cursor is released even if fromCursor throws part way
            // through.
            closeCursor(cursor);
        }
        return list;
    }

    public int queryUnreadCount() {
        Cursor cursor = null;
        try {
            cursor = query(new String[] {"count(*) AS count"}, NotificationDbInfo.IS_READ + "=0", null, null);
            // A count(*) query always yields exactly one row, so moveToFirst succeeds and an empty
            // table reads back as 0.
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            closeCursor(cursor);
        }
    }

    public List<Notification> queryAll() {
        List<Notification> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = query(null, null, null, NotificationDbInfo.CREATED_AT + " desc");
            while (cursor.moveToNext()) {
                Notification notification = Notification.fromCursor(cursor);
                list.add(notification);
            }
        } finally {
            closeCursor(cursor);
        }
        return list;
    }

    public void bulkInsert(List<Notification> list) {
        ArrayList<ContentValues> values = new ArrayList<>();
        for (Notification notification : list) {
            ContentValues contentValues = getContentValues(notification);
            values.add(contentValues);
        }
        ContentValues[] valueList = new ContentValues[values.size()];
        // The array is presized to the list length so toArray fills it in place.
        bulkInsert(values.toArray(valueList));
    }

    /**
     * 删除一条通知
     *
     * @param notification
     */
    public int delete(Notification notification) {
        return delete(null, NotificationDbInfo.ID + "=?", new String[] {notification._id});
    }

    /**
     * 清空Notification表里面的记录
     */
    public int deleteAll() {
        // Holding DBLock keeps this delete from overlapping other code that synchronizes on the
        // same lock.
        synchronized (DataProvider.DBLock) {
            DataProvider.DBHelper dbHelper = DataProvider.getDBHelper();
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // An empty where clause adds no WHERE, so every row in the table is removed.
            return db.delete(NotificationDbInfo.TABLE_NAME, "", new String[]{});
        }
    }

}
