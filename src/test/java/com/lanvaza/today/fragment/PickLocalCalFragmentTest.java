/*
 * Robolectric test of the local-calendar picker. An in-memory provider is registered with two
 * calendars and one event instance each. The picker lists both calendars with each one's colour on
 * its icon. Picking Work and tapping add stores its owner account in preferences and starts
 * HomeActivity, whose Today view shows Work's Standup but not Family's Dinner. DeviceCalendars
 * serves the CalendarContract authority from SQLite and answers instance queries by the begin and
 * end carried in the URI path.
 */
package com.lanvaza.today.fragment;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Instances;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvaza.today.AppTestBase;
import com.lanvaza.today.MainApp;
import com.lanvaza.today.R;
import com.lanvaza.today.activity.HomeActivity;
import com.lanvaza.today.activity.PickLocalCalActivity;
import com.lanvaza.util.DateUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PickLocalCalFragmentTest extends AppTestBase {

    @Test
    public void pickedCalendarIsStoredAndItsEventsShowOnToday() {
        // Registered under CalendarContract.AUTHORITY, so the app's calendar queries reach
        // DeviceCalendars.
        Robolectric.setupContentProvider(DeviceCalendars.class, CalendarContract.AUTHORITY);
        ContentResolver device = MainApp.CONTEXT.getContentResolver();
        addCalendar(device, "Work", "work@device", 0xff3366cc);
        addCalendar(device, "Family", "family@device", 0xffcc3333);
        // Noon today: the day's start plus 12 × 3600 × 1000 = 43,200,000 ms; Dinner starts an hour
        // later.
        long noon = DateUtil.getDateStart(new Date()).getTime() + 12 * 3600 * 1000L;
        addInstance(device, "work@device", "Standup", noon);
        addInstance(device, "family@device", "Dinner", noon + 3600 * 1000L);

        // As LoginActivity starts it after sign-in: no extras.
        PickLocalCalActivity pick = Robolectric.buildActivity(PickLocalCalActivity.class).setup().get();
        ListView list = (ListView) pick.findViewById(R.id.lst_calendar_account);
        // One row per calendar: Work and Family.
        waitUntil("the device calendars listed", () -> list.getChildCount() == 2);
        // Each row's icon has its own calendar's colour.
        assertEquals(0xff3366cc, iconColor(findText(list, "Work")));
        assertEquals(0xffcc3333, iconColor(findText(list, "Family")));
        findText(list, "Work").performClick();
        ((Toolbar) pick.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_add, 0);

        // The stored set holds the calendar's owner account, not its display name.
        assertEquals(Collections.singleton("work@device"), MainApp.PREF_UTIL.getStringSet("select_cal_account"));
        // HomeActivity is built from the intent the picker started on add.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                shadowOf(pick).getNextStartedActivity()).setup().get();
        View today = home.findViewById(R.id.fragment_container);
        waitUntil("the picked calendar's event on Today", () -> findText(today, "Standup") != null);
        // Dinner belongs to Family, which was not picked.
        assertNull(findText(today, "Dinner"));
        assertTrue(pick.isFinishing());
    }

    private static void addCalendar(ContentResolver device, String name, String owner, int color) {
        ContentValues values = new ContentValues();
        // The owner goes into both ACCOUNT_NAME and OWNER_ACCOUNT, and instances are tied to a
        // calendar only through OWNER_ACCOUNT.
        values.put(Calendars.ACCOUNT_NAME, owner);
        values.put(Calendars.ACCOUNT_TYPE, "LOCAL");
        values.put(Calendars.CALENDAR_DISPLAY_NAME, name);
        values.put(Calendars.OWNER_ACCOUNT, owner);
        values.put(Calendars.VISIBLE, 1);
        values.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
        values.put(Calendars.CALENDAR_COLOR, color);
        device.insert(Calendars.CONTENT_URI, values);
    }

    private static void addInstance(ContentResolver device, String owner, String title, long begin) {
        ContentValues values = new ContentValues();
        // The event id is begin in seconds, so the two instances, an hour apart, get different
        // ids.
        values.put(Instances.EVENT_ID, begin / 1000);
        values.put(Instances.TITLE, title);
        values.put(Instances.BEGIN, begin);
        // Each instance lasts 30 minutes.
        values.put(Instances.END, begin + 1800 * 1000L);
        values.put(Instances.OWNER_ACCOUNT, owner);
        values.put(Instances.VISIBLE, 1);
        device.insert(Instances.CONTENT_URI, values);
    }

    private static int iconColor(View row) {
        TextView name = (TextView) row.findViewById(R.id.name);
        // Index 0 of the compound drawables is the left one; its fill colour is read as the
        // default colour of its ColorStateList.
        return ((GradientDrawable) name.getCompoundDrawables()[0]).getColor().getDefaultColor();
    }

    /** The row or view under root whose text is the given one, or null. */
    private static View findText(View root, String text) {
        // Depth-first search over the view tree, returning the first match.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    // Under a ListView the direct child row is returned instead of the inner
                    // TextView, so callers click the row and find R.id.name in it.
                    return root instanceof ListView ? group.getChildAt(i) : found;
                }
            }
        }
        return null;
    }

    /**
     * The device's calendar provider: calendars and their event instances in an in-memory
     * database; instances/when/BEGIN/END gives the instances overlapping that range.
     */
    public static class DeviceCalendars extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // create(null) opens an in-memory database, so every registration starts empty.
            db = SQLiteDatabase.create(null);
            // Columns are named by the CalendarContract constants, so the projections the app asks
            // for resolve against these tables.
            db.execSQL("CREATE TABLE calendars (" + Calendars._ID + " INTEGER PRIMARY KEY, "
                    + Calendars.ACCOUNT_NAME + " TEXT, " + Calendars.ACCOUNT_TYPE + " TEXT, "
                    + Calendars.CALENDAR_DISPLAY_NAME + " TEXT, " + Calendars.OWNER_ACCOUNT + " TEXT, "
                    + Calendars.VISIBLE + " INTEGER, " + Calendars.CALENDAR_ACCESS_LEVEL + " INTEGER, "
                    + Calendars.CALENDAR_COLOR + " INTEGER)");
            // EVENT_LOCATION is never filled by addInstance, so it reads as null.
            db.execSQL("CREATE TABLE instances (" + Instances._ID + " INTEGER PRIMARY KEY, "
                    + Instances.EVENT_ID + " INTEGER, " + Instances.TITLE + " TEXT, " + Instances.BEGIN
                    + " INTEGER, " + Instances.END + " INTEGER, " + Instances.EVENT_LOCATION + " TEXT, "
                    + Instances.OWNER_ACCOUNT + " TEXT, " + Instances.VISIBLE + " INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                            String sortOrder) {
            // An instance URI reads instances/when/BEGIN/END, so segment 2 is the range's begin
            // and segment 3 its end.
            List<String> path = uri.getPathSegments();
            if ("instances".equals(path.get(0))) {
                // Keeps instances overlapping the range, ends included: with the range 0 to
                // 43,200,000, an instance from 43,200,000 to 45,000,000 matches because its begin
                // equals the range end. Parsing to long keeps anything but numbers out of the SQL.
                String range = Instances.BEGIN + " <= " + Long.parseLong(path.get(3)) + " AND "
                        + Instances.END + " >= " + Long.parseLong(path.get(2));
                // The caller's selection is bracketed so that its OR terms cannot escape the range
                // check.
                selection = selection == null ? range : "(" + selection + ") AND " + range;
            }
            // The first path segment names the table, "calendars" or "instances".
            return db.query(path.get(0), projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Inserts into the table named by the first segment and appends the returned row id to
            // the URI; SQLiteDatabase.insert returns -1 on failure.
            return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
