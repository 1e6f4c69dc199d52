/*
 * Serves the app's SQLite database as a content provider: it routes each content URI to a table
 * and runs every query and write while holding the shared DBLock. A UriMatcher turns the URI path
 * into a code, and matchTable turns that code into a table name. All operations go through one
 * lazily created DBHelper, which builds the schema and upgrades older databases. Inserts, bulk
 * inserts, deletes and updates each run in a transaction, so a failure leaves the table unchanged.
 * ContactDataHelper.deleteAll also takes DBLock so it can use the database directly.
 */
package com.lanvaza.data;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.lanvaza.today.MainApp;

public class DataProvider extends ContentProvider {
    private static final int CARDS = 1;
    private static final int FEEDS = 2;
    private static final int CONTACTS = 3;
    private static final int NOTIFICATIONS = 4;
    private static final int CALENDARS = 5;
    /**
     * Returns NO_MATCH for any URI that the static block does not register, and getType and
     * matchTable reject such a URI with IllegalArgumentException.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final String TAG = "DataProvider";
    public static final String AUTHORITY = "com.lanvaza.today.provider";
    /**
     * The single shared helper, which getDBHelper creates on first use.
     */
    private static DBHelper mDBHelper;
    /**
     * Guards every database operation in this class and in ContactDataHelper.deleteAll. It is
     * package-private so the data helpers can take it.
     */
    final static Object DBLock=new Object();
    public static final String PATH_CARDS = "cards";
    public static final String PATH_FEEDS = "feeds";
    public static final String PATH_CONTACTS = "contacts";
    public static final String PATH_NOTIFICATIONS = "notifications";
    public static final String PATH_CALENDARS = "calendars";
    public static final String PATH_TASKS = "tasks";
    public static final String SCHEME = "content://";
    public static final String SLASH = "/";
    public static final Uri CARD_CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + SLASH + PATH_CARDS);
    public static final Uri CONTACT_CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + SLASH + PATH_CONTACTS);
    public static final Uri NOTIFICATION_URI = Uri.parse(SCHEME + AUTHORITY + SLASH + PATH_NOTIFICATIONS);
    public static final Uri CALENDAR_URI = Uri.parse(SCHEME + AUTHORITY + SLASH + PATH_CALENDARS);
    /**
     * The tasks path is not registered with sUriMatcher, so this URI matches nothing and every
     * provider method rejects it.
     */
    public static final Uri TASKS_CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + SLASH + PATH_TASKS);
    public static final String CARD_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.lanvaza.today.card";
    public static final String NOTIFICATIONS_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.lanvaza.today.notification";
    public static final String FEED_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.lanvaza.today.feed";
    public static final String CONTACT_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.lanvaza.today.contact";
    public static final String CALENDARS_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.lanvaza.today.calendars";

    static {
        // The feeds path is registered and getType gives it a MIME type, but matchTable has no
        // table for it, so queries and writes on the feeds URI throw IllegalArgumentException.
        sUriMatcher.addURI(AUTHORITY, PATH_CARDS, CARDS);
        sUriMatcher.addURI(AUTHORITY, PATH_FEEDS, FEEDS);
        sUriMatcher.addURI(AUTHORITY, PATH_CONTACTS, CONTACTS);
        sUriMatcher.addURI(AUTHORITY, PATH_NOTIFICATIONS, NOTIFICATIONS);
        sUriMatcher.addURI(AUTHORITY, PATH_CALENDARS, CALENDARS);
    }

    /**
     * Creates the helper from the application context on the first call. The callers in this class
     * and ContactDataHelper.deleteAll call it while holding DBLock.
     */
    public static DBHelper getDBHelper() {
        if (mDBHelper == null) {
            mDBHelper = new DBHelper(MainApp.CONTEXT);
        }
        return mDBHelper;
    }

    static class DBHelper extends SQLiteOpenHelper {
        private static final String DB_NAME = "today.db";
        /**
         * When this number is raised, SQLiteOpenHelper calls onUpgrade with the old number on the
         * next open. The steps in onUpgrade handle old versions 1 through 5.
         */
        private static final int VERSION = 6;
        private Context context;

        private DBHelper(Context context) {
            super(context, DB_NAME, null, VERSION);
        }

        /**
         * A fresh install gets the card, contact, notification and calendar tables at the current
         * schema, so none of the upgrade steps run.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            CardDataHelper.CardDbInfo.TABLE.create(db);
            ContactDataHelper.ContactDbInfo.TABLE.create(db);
            NotificationDataHelper.NotificationDbInfo.TABLE.create(db);
            CalendarDataHelper.CalendarDbInfo.TABLE.create(db);
        }

        /**
         * The steps are cumulative and run in order. Upgrading from version 2 runs steps 2, 3, 4
         * and 5, and step 2 relies on the event table that step 1 builds. From version 1, step 1
         * already builds the event table with step 2's columns, so step 2 is skipped there.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            //1.重建卡片表
            if (oldVersion <= 1) {
                // Cards stored before this point are discarded along with the old table.
                db.execSQL("DROP TABLE IF EXISTS " +
                        "event");
                CardDataHelper.CardDbInfo.TABLE.create(db);
            }
            //2.卡片表增加新字段
            if (oldVersion == 2) {
                StringBuilder sqlAddInvitees = new StringBuilder();
                // The columns are added without a declared type, which SQLite accepts.
                sqlAddInvitees.append("ALTER TABLE ").append("event").append(" ADD COLUMN ").append("invitees");
                StringBuilder sqlAddCreatorId = new StringBuilder();
                sqlAddCreatorId.append("ALTER TABLE ").append("event").append(" ADD COLUMN ").append("creator_id");
                StringBuilder sqlAddCreator = new StringBuilder();
                sqlAddCreator.append("ALTER TABLE ").append("event").append(" ADD COLUMN ").append("creator");
                StringBuilder sqlAddAlerted = new StringBuilder();
                sqlAddAlerted.append("ALTER TABLE ").append("event").append(" ADD COLUMN ").append("alerted");
                db.execSQL(sqlAddInvitees.toString());
                db.execSQL(sqlAddCreatorId.toString());
                db.execSQL(sqlAddCreator.toString());
                db.execSQL(sqlAddAlerted.toString());
                // Existing cards are not alerted yet; a NULL keeps them out of queryForReminders.
                db.execSQL("UPDATE event SET alerted=?", new Object[]{0});
            }
            //3.增加联系人表
            if (oldVersion <= 3) {
                // Databases from version 3 or lower have no contact table yet.
                ContactDataHelper.ContactDbInfo.TABLE.create(db);
            }
            //4.增加通知表
            if (oldVersion <= 4) {
                NotificationDataHelper.NotificationDbInfo.TABLE.create(db);
            }
            //5.增加日历表，重建通知表
            if (oldVersion <= 5) {
                // Runs for every upgrade to version 6. Rows in the Notification table are
                // discarded when it is dropped, before the notification schema is created again.
                CalendarDataHelper.CalendarDbInfo.TABLE.create(db);
                CardDataHelper.CardDbInfo.TABLE.create(db);
                StringBuilder sqlDropNotification = new StringBuilder();
                sqlDropNotification.append("DROP TABLE IF EXISTS ").append("Notification");
                db.execSQL(sqlDropNotification.toString());
                NotificationDataHelper.NotificationDbInfo.TABLE.create(db);
            }
        }
    }

    /**
     * Does no work here; the database is opened only when a method first asks getDBHelper's helper
     * for it.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Every registered path reports a directory MIME type, and no pattern takes a row id, so there
     * are no single-item types.
     */
    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case CARDS:
                return CARD_CONTENT_TYPE;
            case FEEDS:
                return FEED_CONTENT_TYPE;
            case CONTACTS:
                return CONTACT_CONTENT_TYPE;
            case NOTIFICATIONS:
                return NOTIFICATIONS_CONTENT_TYPE;
            case CALENDARS:
                return CALENDARS_CONTENT_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Unlike getType, this method maps only four paths. The feeds path and unregistered URIs throw
     * here, before any database work.
     */
    private String matchTable(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case CARDS:
                return CardDataHelper.CardDbInfo.TABLE_NAME;
            case CONTACTS:
                return ContactDataHelper.ContactDbInfo.TABLE_NAME;
            case NOTIFICATIONS:
                return NotificationDataHelper.NotificationDbInfo.TABLE_NAME;
            case CALENDARS:
                return CalendarDataHelper.CalendarDbInfo.TABLE_NAME;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Queries the readable database with no grouping. The notification URI lets observers of this
     * URI hear about changes to it. The lock is released once the cursor is returned, and the
     * caller reads the rows and must close the cursor.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        synchronized (DBLock) {
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            String table = matchTable(uri);
            queryBuilder.setTables(table);
            SQLiteDatabase db = getDBHelper().getReadableDatabase();
            Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null,
                    sortOrder);
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
            return cursor;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) throws SQLException {
        synchronized (DBLock) {
            String table = matchTable(uri);
            SQLiteDatabase db = getDBHelper().getWritableDatabase();
            long rowId = 0;
            db.beginTransaction();
            try {
                rowId = db.insert(table, null, values);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            } finally {
                db.endTransaction();
            }
            if (rowId > 0) {
                return ContentUris.withAppendedId(uri, rowId);
            }
            throw new SQLException("Failed to insert row into " + uri);
        }
    }

    /**
     * Inserts all rows in one transaction and ignores rows that break a constraint. The returned
     * count is the number of values offered, not the number of rows added: three contacts, one of
     * which repeats a stored id, return 3 but add only 2 rows. Any exception rolls back the whole
     * batch and ends in SQLException.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        synchronized (DBLock) {
            String table = matchTable(uri);
            SQLiteDatabase db = getDBHelper().getWritableDatabase();
            db.beginTransaction();
            try {
                for (ContentValues contentValues : values) {
                    db.insertWithOnConflict(table, BaseColumns._ID, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
                }
                db.setTransactionSuccessful();
                // The finally block still runs after this return and commits, because the
                // transaction was already marked successful.
                return values.length;
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            } finally {
                db.endTransaction();
            }
            throw new SQLException("Failed to insert row into " + uri);
        }
    }

    /**
     * Returns the number of rows removed. An exception from db.delete skips
     * setTransactionSuccessful, so endTransaction rolls back and the exception reaches the caller.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        synchronized (DBLock) {
            SQLiteDatabase db = getDBHelper().getWritableDatabase();
            String table = matchTable(uri);
            db.beginTransaction();
            try {
                int count = db.delete(table, selection, selectionArgs);
                db.setTransactionSuccessful();
                return count;
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Follows the same transaction pattern as delete and returns the number of rows changed.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        synchronized (DBLock) {
            SQLiteDatabase db = getDBHelper().getWritableDatabase();
            String table = matchTable(uri);
            db.beginTransaction();
            try {
                int count = db.update(table, values, selection, selectionArgs);
                db.setTransactionSuccessful();
                return count;
            } finally {
                db.endTransaction();
            }
        }
    }
}
