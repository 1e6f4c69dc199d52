/*
 * Rebuilds today.db as each older schema version from 2 to 5 left it, stores one card, and lets
 * the app open the file so DataProvider's helper upgrades it. After each upgrade, the table and
 * column lists must equal those of a fresh install, and the card must still be readable with its
 * content, its start and a pending reminder. Before each rebuild, the app's helper is closed and
 * its static reference cleared, so the next access opens the rewritten file rather than a cached
 * connection.
 */
package com.lanvaza.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanvaza.client.model.Card;
import com.lanvaza.today.AppTestBase;
import com.lanvaza.today.MainApp;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * today.db of each older version, in the schema that DataProvider.DBHelper.onUpgrade starts
 * from, is opened by the app and must end up with the tables of a fresh install, its cards kept.
 */
public class DataProviderTest extends AppTestBase {

    /** The event table of version 2: the later four columns are added by upgrade step 2. */
    private static final String EVENT_V2 = "CREATE TABLE event(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "id TEXT UNIQUE,temp_id TEXT,cid TEXT,content TEXT,note TEXT,start_at DATETIME,"
            + "end_at DATETIME,location TEXT,is_archived BOOLEAN,is_deleted BOOLEAN,"
            + "create_at DATETIME,update_at DATETIME,recurrence TEXT,refer TEXT,source TEXT,"
            + "sync_status INTEGER,type TEXT,ireminder INTEGER,view_type INTEGER";
    /**
     * Both constants leave off the closing parenthesis; it is appended where execSQL runs them.
     */
    private static final String EVENT_V3 = EVENT_V2 + ",invitees TEXT,creator_id TEXT,creator TEXT,alerted BOOLEAN";

    @Test
    public void everyOldVersionUpgradesToTheFreshSchemaKeepingItsCards() throws Exception {
        File file = MainApp.CONTEXT.getDatabasePath("today.db");
        // The fresh schema comes from the database the base class created for this test, before
        // any old file replaces it.
        Map<String, List<String>> fresh = schema(DataProvider.getDBHelper().getReadableDatabase());
        // A fresh install has four tables once android_metadata and sqlite_sequence are left out.
        assertEquals(4, fresh.size());

        for (int version = 2; version <= 5; version++) {
            // Closing first means the app holds no connection to the file while it is deleted.
            closeAppDatabase();
            SQLiteDatabase.deleteDatabase(file);
            file.getParentFile().mkdirs();
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
            old.execSQL((version == 2 ? EVENT_V2 : EVENT_V3) + ")");
            // The contact table exists from version 4 on and is created with the app's own
            // definition.
            if (version >= 4) {
                ContactDataHelper.ContactDbInfo.TABLE.create(old);
            }
            // Version 5 also had a Notification table; after the upgrade, the whole table list
            // must still match a fresh install.
            if (version == 5) {
                old.execSQL("CREATE TABLE Notification(_id INTEGER PRIMARY KEY, body TEXT)");
            }
            // A card with a reminder, tomorrow at 10:00, as that version stored it.
            Calendar start = Calendar.getInstance();
            start.add(Calendar.DAY_OF_YEAR, 1);
            start.set(Calendar.HOUR_OF_DAY, 10);
            // Dates are stored as epoch milliseconds. The card starts tomorrow at 10:00 plus the
            // current minutes and seconds, lasts one hour, has an empty recurrence and a 15-minute
            // reminder, and gets alerted 0 where that column exists.
            old.execSQL("INSERT INTO event(id,content,start_at,end_at,is_archived,is_deleted,"
                    + "recurrence,sync_status,ireminder,view_type" + (version == 2 ? "" : ",alerted")
                    + ") VALUES(?,?,?,?,0,0,'',0,15,0" + (version == 2 ? "" : ",0") + ")",
                    new Object[]{"kept", "Dentist", start.getTimeInMillis(), start.getTimeInMillis() + 3600000});
            // Setting the file's user version to the old number makes the app's next open run
            // onUpgrade from that version.
            old.setVersion(version);
            old.close();

            // This query is the first access since the helper was cleared, so it is expected to
            // open and upgrade the old file.
            CardDataHelper cards = new CardDataHelper(MainApp.CONTEXT);
            Card kept = cards.query("kept");
            assertNotNull("card of version " + version, kept);
            assertEquals("Dentist", kept.content);
            // The start comes back as the same millisecond value, so the upgrade kept start_at as
            // it was stored.
            assertEquals(start.getTimeInMillis(), kept.startAt.getTime());
            assertEquals("version " + version, fresh, schema(DataProvider.getDBHelper().getReadableDatabase()));
            // The card still gets its reminder alarm.
            assertEquals("reminders of version " + version, 1, cards.queryForReminders().size());
        }
    }

    /** Column names of each table, in order. */
    private static Map<String, List<String>> schema(SQLiteDatabase db) {
        Map<String, List<String>> tables = new TreeMap<String, List<String>>();
        // Android's and SQLite's bookkeeping tables are left out so that only the app's tables are
        // compared.
        Cursor names = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT IN "
                + "('android_metadata','sqlite_sequence')", null);
        while (names.moveToNext()) {
            List<String> columns = new ArrayList<String>();
            // table_info returns one row per column in declared order, with the column name at
            // index 1.
            Cursor info = db.rawQuery("PRAGMA table_info(" + names.getString(0) + ")", null);
            while (info.moveToNext()) {
                columns.add(info.getString(1));
            }
            info.close();
            tables.put(names.getString(0), columns);
        }
        names.close();
        return tables;
    }

    /**
     * Closes the app's helper and clears the static mDBHelper so that the next access builds a new
     * helper.
     */
    private static void closeAppDatabase() throws Exception {
        DataProvider.getDBHelper().close();
        Field helper = DataProvider.class.getDeclaredField("mDBHelper");
        helper.setAccessible(true);
        helper.set(null, null);
    }
}
