/*
 * Robolectric tests of the Today fragment on HomeActivity, run against the test server through
 * TodayScreenTestBase. Server events, a local card not yet sent and one event of a picked device
 * calendar are merged into per-day card lists, read with dayCards and indexOf. The date panel
 * moves the list to a picked day, or offers to add an item on a day without cards. Other tests
 * drive the row actions (edit, share, delete one occurrence or a whole series) and check that the
 * next sync takes the deletes to the server. They also check that an unreadable calendar leaves
 * the other cards, and that a smooth scroll to an oversized row does not hold the list.
 */
package com.lanvaza.today.fragment;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lanvaza.client.model.Card;
import com.lanvaza.client.model.User;
import com.lanvaza.data.CardDataHelper;
import com.lanvaza.today.ApiConfig;
import com.lanvaza.today.MainApp;
import com.lanvaza.today.R;
import com.lanvaza.today.TodayScreenTestBase;
import com.lanvaza.today.activity.AddEventActivity;
import com.lanvaza.today.activity.HomeActivity;
import com.lanvaza.today.adapter.TodayCardListAdapter;
import com.lanvaza.util.DateUtil;
import com.lanvaza.widget.TbLinearLayoutManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TodayFragmentTest extends TodayScreenTestBase {

    /** The device calendar: one instance today, owned by the picked account. */
    public static class DeviceCalendar extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Built on the caller's projection, so the seven values below land positionally;
            // MatrixCursor.addRow rejects a row whose length differs from the column count.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Segments 2 and 3 of the instances URI carry the queried range.
            long begin = Long.parseLong(uri.getPathSegments().get(2));
            long end = Long.parseLong(uri.getPathSegments().get(3));
            long start = at(0, 16).getTime();
            // The flight at 16:00 today is returned only for a range that holds it, begin
            // inclusive and end exclusive: a query for today finds it, one for tomorrow does not.
            if (start >= begin && start < end) {
                // The last value is the owner account that the test stores in select_cal_account.
                cursor.addRow(new Object[]{7, 70, "Flight", start, at(0, 18).getTime(), "Gate 4", "dana@gmail.com"});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void listShowsEachDaysCardsAndTheDatePanelMovesIt() throws Exception {
        signUp();
        serverEvent("reminder", "Standup", at(0, 10), at(0, 11), null);
        // Ten daily occurrences from three days ago cover days -3 to 6, so day 2 has Gym and day
        // -4 has nothing.
        serverEvent("reminder", "Gym", at(-3, 14), at(-3, 15), "RRULE:FREQ=DAILY;COUNT=10");
        serverEvent("reminder", "Dentist", at(2, 9), at(2, 10), null);
        // A task with only a due time, yesterday at 18:00, so it is overdue.
        serverEvent("task", "Buy milk", null, at(-1, 18), null);
        // An item added while offline, and an event of the picked device calendar.
        Card lunch = new Card();
        lunch._id = "local-lunch";
        lunch._cid = MainApp.PREF_UTIL.getString("reminder_calendar_id");
        lunch.content = "Lunch";
        lunch.startAt = at(0, 12);
        lunch.endAt = at(0, 13);
        lunch.refer = "reminder";
        lunch.viewType = Card.EVENT_VIEW;
        // STATUS_CREATED with a local id marks a card made offline and not yet sent.
        lunch.syncStatus = Card.STATUS_CREATED;
        new CardDataHelper(MainApp.CONTEXT).insert(lunch);
        // Registered under "com.android.calendar", the authority the app queries.
        Robolectric.setupContentProvider(DeviceCalendar.class, "com.android.calendar");
        // Picks the account that owns the provider's flight.
        MainApp.PREF_UTIL.putStringSet("select_cal_account", Collections.singleton("dana@gmail.com"));

        HomeActivity home = launchHome("Dentist", 2);
        // Home's sync sends Lunch meanwhile: the list loads it again under the server's id.
        waitUntil("the weather card and the sent Lunch", () -> dayCards(home, 0).contains("weather")
                && indexOf(home, "Lunch", 0) >= 0
                && !"local-lunch".equals(adapter(home).getItem(indexOf(home, "Lunch", 0)).card._id));
        // Today opens with the weather and to-do cards, then events by start time: Standup 10:00,
        // Lunch 12:00, Gym 14:00, Flight 16:00.
        assertEquals(Arrays.asList("weather", "todos", "Standup", "Lunch", "Gym", "Flight"), dayCards(home, 0));
        assertEquals(Arrays.asList("Dentist", "Gym"), dayCards(home, 2));
        // Weather and to-do cards appear only on today.
        assertEquals(Collections.singletonList("Gym"), dayCards(home, -3));
        assertEquals(Collections.emptyList(), dayCards(home, -4));
        Card todos = adapter(home).getItem(indexOf(home, "todos", 0)).card;
        // sourceStr holds the to-do count and note the colour; the one due yesterday makes it red.
        assertEquals("1", todos.sourceStr); // one to-do, overdue
        assertEquals("red", todos.note);

        // The list opens at today, under today's header, and the title says so.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView list = cardList(home);
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        // Today's first card, the weather, is the first visible row.
        assertEquals(indexOf(home, "weather", 0), layout.findFirstVisibleItemPosition());
        TodayCardListAdapter.HeaderViewHolder header = adapter(home).onCreateHeaderViewHolder(list);
        // A header bound at one of today's rows reads the today string.
        adapter(home).onBindHeaderViewHolder(header, indexOf(home, "Standup", 0));
        assertEquals(home.getString(R.string.today), ((TextView) header.itemView).getText());
        assertEquals(home.getString(R.string.today), ((TextView) home.findViewById(R.id.today_date)).getText());

        // A day with cards in the date panel moves the list to that day.
        assertEquals(adapter(home).getDateIndex(day(2)), pick(home, day(2)));
        assertEquals(View.GONE, home.findViewById(R.id.date_pick_container).getVisibility());
        // A day without cards offers to add an item on that day.
        pick(home, day(-4));
        // A day without cards shows date_free_container, whose click starts AddEventActivity on
        // that day.
        home.findViewById(R.id.date_free_container).performClick();
        Intent add = shadowOf(home).getNextStartedActivity();
        assertEquals(AddEventActivity.class.getName(), add.getComponent().getClassName());
        // Compared at day-start precision, since only the date of the start argument matters.
        assertEquals(dayStart(-4), DateUtil.getDateStart((Date) add.getSerializableExtra("arg_start_date")).getTime());
    }

    @Test
    public void aPickedCalendarThatCannotBeReadLeavesTheOtherCards() throws Exception {
        signUp();
        serverEvent("reminder", "Standup", at(0, 10), at(0, 11), null);
        // No calendar provider answers, as when the calendar permission is withdrawn.
        MainApp.PREF_UTIL.putStringSet("select_cal_account", Collections.singleton("dana@gmail.com"));
        // No provider is registered for the calendar authority, yet launchHome must still find
        // Standup on today.
        launchHome("Standup", 0);
    }

    @Test
    public void cardActionsEditShareAndDeleteAnInstanceOrASeries() throws Exception {
        signUp();
        String standupId = serverEvent("reminder", "Standup", at(0, 10), at(0, 11), null).get("_id").getAsString();
        String gymId = serverEvent("reminder", "Gym", at(-3, 14), at(-3, 15), "RRULE:FREQ=DAILY").get("_id").getAsString();
        // Yoga repeats daily from two days ago with no end, like Gym from three days ago.
        serverEvent("reminder", "Yoga", at(-2, 7), at(-2, 8), "RRULE:FREQ=DAILY");
        HomeActivity home = launchHome("Yoga", 0);

        row(home, indexOf(home, "Standup", 0)).findViewById(R.id.edit).performClick();
        Intent edit = shadowOf(home).getNextStartedActivity();
        assertEquals(AddEventActivity.class.getName(), edit.getComponent().getClassName());
        // Edit passes the original card under arg_origin.
        assertEquals(standupId, ((Card) edit.getSerializableExtra("arg_origin"))._id);

        row(home, indexOf(home, "Standup", 0)).findViewById(R.id.share).performClick();
        // Share starts a chooser, and the send intent travels inside it as EXTRA_INTENT.
        Intent send = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        User user = (User) MainApp.PREF_UTIL.getObject("user", User.class);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The text starts with the title and ends with a newline and the share URL built from the
        // user id, the type and the event id.
        assertTrue(text, text.startsWith("Standup") && text.endsWith("\n" + ApiConfig.shareUrl(user._id, "reminder", standupId)));

        row(home, indexOf(home, "Gym", 0)).findViewById(R.id.delete).performClick();
        // Deleting only today's Gym leaves yesterday's and tomorrow's occurrences.
        choose(0); // this one only
        waitUntil("today's Gym gone", () -> indexOf(home, "Gym", 0) < 0);
        assertTrue(indexOf(home, "Gym", -1) >= 0 && indexOf(home, "Gym", 1) >= 0);
        row(home, indexOf(home, "Yoga", 0)).findViewById(R.id.delete).performClick();
        choose(2); // the whole series
        // The whole Yoga series goes, both past and future days.
        waitUntil("Yoga gone", () -> indexOf(home, "Yoga", -2) < 0 && indexOf(home, "Yoga", 1) < 0);

        // The next sync takes both deletes to the server: the series cut before today and
        // continued from tomorrow, and the other series deleted.
        MainApp.SYNC_HELPER.startSync();
        // Besides Yoga flagged deleted, the account must hold four events: Standup, the cut Gym,
        // Yoga and Gym continued from tomorrow.
        waitUntil("the deletes on the server", () -> serverCopy("Yoga").get("isDeleted").getAsBoolean()
                && server.events(EMAIL).size() == 4);
        // The cut series is Gym's own event, now ending with an UNTIL rule.
        waitUntil("the cut series", () -> server.events(EMAIL).stream().anyMatch(event ->
                gymId.equals(event.get("_id").getAsString()) && event.toString().contains("UNTIL=")));
    }

    @Test
    public void scrollingToARowTallerThanTheListComesToAnEnd() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        TbLinearLayoutManager layout = new TbLinearLayoutManager(activity, TbLinearLayoutManager.VERTICAL, false);
        list.setLayoutManager(layout);
        TodayCardListAdapter adapter = new TodayCardListAdapter(activity);
        // Two short rows and one of 5000 pixels, taller than the list.
        for (int height : new int[]{100, 100, 5000}) {
            // The rows carry no card and no time, only the height set on them.
            TodayCardListAdapter.TodayCardViewModel row = new TodayCardListAdapter.TodayCardViewModel(null, -1);
            row.height = height;
            adapter.addItem(row);
        }
        list.setAdapter(adapter);
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();

        // Smooth-scrolls to the oversized row and lets it run for a second.
        layout.smoothScrollToPosition(list, null, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Moved back to the top, the list stays there: nothing keeps bringing the tall row back.
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After the jump back, the first visible row must still be row 0, not the tall row again.
        assertEquals(0, layout.findFirstVisibleItemPosition());
    }

    private static void choose(int option) {
        // Takes the latest dialog, picks the option by index and confirms with the positive
        // button.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.setSelectedIndex(option);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** Opens the date panel, picks the day and returns the list's first shown row after. */
    private static int pick(HomeActivity home, Calendar day) {
        home.findViewById(R.id.date_picker_btn).performClick();
        DatePickFragment panel = (DatePickFragment) home.getSupportFragmentManager().findFragmentById(R.id.date_pick_container);
        // Passes the Calendar month, which is 0-based, as the panel receives it from its own
        // wheels.
        panel.onDayOfMonthSelected(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // Two seconds of idle let the scroll after the pick finish before the position is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return ((LinearLayoutManager) cardList(home).getLayoutManager()).findFirstVisibleItemPosition();
    }

    private static Calendar day(int dayOffset) {
        Calendar day = Calendar.getInstance();
        // at(dayOffset, 0) gives midnight of that day, so the Calendar stands at the day's start.
        day.setTime(at(dayOffset, 0));
        return day;
    }
}
