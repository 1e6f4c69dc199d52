/*
 * Runs AddEventActivity end to end. A test opens the screen with an intent as its callers would,
 * fills the AddItemFragment form through Ui, and follows the screens it starts for results through
 * parcelled intents. After saving, it checks the stored card in CardDataHelper, the reminder alarm
 * set by the services the app starts, and the server copy once those services have synced. Other
 * tests cover the saved card posted on the bus, the disabled save item, editing one day or a whole
 * recurring series, and picked values kept across recreation.
 */
package com.lanvaza.today.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lanvaza.client.model.Card;
import com.lanvaza.client.model.Contact;
import com.lanvaza.data.CardDataHelper;
import com.lanvaza.today.AppTestBase;
import com.lanvaza.today.BusProvider;
import com.lanvaza.today.MainApp;
import com.lanvaza.today.R;
import com.lanvaza.today.fragment.AddItemFragment;
import com.lanvaza.util.DateUtil;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static com.lanvaza.today.Ui.at;
import static com.lanvaza.today.Ui.choose;
import static com.lanvaza.today.Ui.click;
import static com.lanvaza.today.Ui.day;
import static com.lanvaza.today.Ui.delivered;
import static com.lanvaza.today.Ui.pickDate;
import static com.lanvaza.today.Ui.pickTime;
import static com.lanvaza.today.Ui.tapMenu;
import static com.lanvaza.today.Ui.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AddEventActivityTest extends AppTestBase {

    /**
     * Reads the same database the app writes, so stored and offline-changed cards can be checked
     * directly.
     */
    private final CardDataHelper cards = new CardDataHelper(MainApp.CONTEXT);

    @Test
    public void newItemsAreStoredSyncedAndReminded() throws Exception {
        signUpAndSync("ann@example.com");
        // The reminder calendar id stored by the sign-up sync, which a new item is expected to
        // use.
        String cid = MainApp.PREF_UTIL.getString("reminder_calendar_id");

        // From a contact's page: a timed, weekly item with Bob invited; the attendee list adds Carol.
        Contact bob = new Contact();
        // A Contact passed under arg_default_INVITEE opens the screen with that person already
        // invited.
        bob.emails.add("bob@example.com");
        AddEventActivity add = open(new Intent().putExtra("arg_default_INVITEE", bob));
        AddItemFragment form = (AddItemFragment) add.getSupportFragmentManager().findFragmentByTag(AddItemFragment.TAG);
        type(add, R.id.title, "Planning");
        pickTomorrowTenToHalfPastEleven(add, form);
        click(add, R.id.tv_show_more);
        click(add, R.id.layout_alert);
        // Choice indexes point into the app's alert and repeat lists; the trailing comments name
        // the entries they are expected to pick.
        choose(5); // 1 hour before
        click(add, R.id.layout_repeat);
        choose(2); // every week
        click(add, R.id.et_location);
        // startedForResult parcels the intent, so the location screen gets only what survives
        // delivery.
        Intent started = startedForResult(add);
        AddLocationActivity location = Robolectric.buildActivity(AddLocationActivity.class, started).setup().get();
        type(location, R.id.et_input_location, "Room 4");
        shadowOf(location).clickMenuItem(R.id.action_done);
        returnResult(add, started, location);
        click(add, R.id.layout_attendee);
        started = startedForResult(add);
        ActivityController<CurrentAttendeeActivity> controller = Robolectric.buildActivity(CurrentAttendeeActivity.class, started);
        // The attendee screen is given the add screen as its caller before it is created.
        shadowOf(controller.get()).setCallingActivity(add.getComponentName());
        CurrentAttendeeActivity attendees = controller.setup().get();
        click(attendees, R.id.invite_more);
        Intent inviteIntent = startedForResult(attendees);
        // The invite screen was started by the attendee list, so Carol's result goes back to that
        // list, not to the add screen.
        returnResult(attendees, inviteIntent, invite(inviteIntent, "carol@example.com"));
        // Finished by hand because returnResult requires a finishing callee before it passes the
        // result on.
        attendees.finish();
        returnResult(add, started, attendees);
        save(add);

        // Right after saving, the new card is the only offline change, so index 0 is that card.
        Card planning = cards.queryOfflineChange().get(0);
        // describe gives content, syncStatus, calendar, refer, start-end in epoch minutes,
        // reminder minutes, rules, location and invitees. Here that means status 2, tomorrow 10:00
        // to 11:30 and a 60-minute reminder.
        assertEquals("Planning 2 " + cid + " reminder " + at(1, 10, 0) / 60000 + "-" + at(1, 11, 30) / 60000
                + " 60 [RRULE:FREQ=WEEKLY] Room 4 [bob@example.com] [carol@example.com]", describe(planning));
        // The services it started set its reminder an hour before and push it to the server.
        reminded(at(1, 9, 0));
        // Waits for one event on the server and no offline changes left, so the card has been
        // pushed and marked synced.
        syncedEvents(1);
        JsonObject sent = server.events("ann@example.com").get(0);
        // The server copy must carry the content, the calendar, the location, the rule as a JSON
        // array and both invitees.
        assertEquals("Planning " + cid + " Room 4 [\"RRULE:FREQ=WEEKLY\"] 2", sent.get("content").getAsString() + " "
                + sent.get("_cid").getAsString() + " " + sent.get("location").getAsString() + " "
                + sent.get("recurrence") + " " + sent.getAsJsonArray("invitees").size());

        // For a day picked on the Today list: an all-day item, Dave invited from scratch.
        add = open(new Intent().putExtra("arg_start_date", day(2).getTime()));
        // arg_start_date carries the day picked on the list, here two days ahead.
        type(add, R.id.title, "Trip");
        click(add, R.id.layout_all_day);
        click(add, R.id.layout_alert);
        choose(1); // 1 day before at 8:00
        click(add, R.id.layout_attendee);
        started = startedForResult(add);
        // With no invitees yet, the attendee tap goes straight to InviteActivity instead of the
        // attendee list.
        assertEquals(InviteActivity.class.getName(), started.getComponent().getClassName());
        returnResult(add, started, invite(started, "dave@example.com"));
        save(add);

        Card trip = cards.queryOfflineChange().get(0);
        assertTrue(trip.isAllDay());
        // The all-day item spans local midnight to the next midnight. "1 day before at 8:00" is
        // stored as 960 minutes: midnight minus 16 hours is 08:00 the day before, which reminded
        // then checks.
        assertEquals("Trip 2 " + cid + " reminder " + at(2, 0, 0) / 60000 + "-" + at(3, 0, 0) / 60000
                + " 960 [] null [dave@example.com]", describe(trip));
        reminded(at(1, 8, 0));
        syncedEvents(2);
    }

    @Test
    public void theNewItemHandedToHomeKeepsItsId() {
        // Collects Card objects posted on the bus, so the posted card's id can be compared with
        // the stored one.
        List<Card> created = new ArrayList<Card>();
        Object home = new Object() {
            @Subscribe
            public void onCardCreated(Card card) {
                created.add(card);
            }
        };
        // Registered only around the save, and unregistered in finally so no posts from other code
        // reach it.
        BusProvider.getInstance().register(home);
        try {
            AddEventActivity add = open(new Intent().putExtra("arg_start_date", day(1).getTime()));
            type(add, R.id.title, "Call Bob");
            save(add);
        } finally {
            BusProvider.getInstance().unregister(home);
        }
        assertEquals(cards.queryOfflineChange().get(0)._id, created.get(0)._id);
    }

    @Test
    public void anEmptyTitleIsRefused() {
        AddEventActivity add = open(new Intent());
        // Save starts disabled on an empty form and is switched by the title text.
        assertFalse(saveItemEnabled(add));
        type(add, R.id.title, "Call Bob");
        assertTrue(saveItemEnabled(add));
        type(add, R.id.title, "");
        assertFalse(saveItemEnabled(add));
        // Tapping the disabled item must do nothing, which the checks after the second attempt
        // prove.
        tapMenu(add, R.id.menu_add);

        // Content handed over (a voice result) enables saving until the title is cleared.
        add = open(new Intent().putExtra("arg_content", "Call Carol"));
        assertTrue(saveItemEnabled(add));
        type(add, R.id.title, "");
        assertFalse(saveItemEnabled(add));
        tapMenu(add, R.id.menu_add);
        // The screen stays open and nothing is stored.
        assertFalse(add.isFinishing());
        assertTrue(cards.queryOfflineChange().isEmpty());
    }

    @Test
    public void editingARecurringCardChangesOneDayOrTheSeries() throws Exception {
        signUpAndSync("ann@example.com");
        AddEventActivity add = open(new Intent().putExtra("arg_start_date", day(1).getTime()));
        type(add, R.id.title, "Standup");
        click(add, R.id.tv_show_more);
        click(add, R.id.layout_repeat);
        choose(1); // every day
        save(add);
        // A daily series starting tomorrow, synced as one server event.
        syncedEvents(1);
        // The second day's start, in UTC as the rule holds it: a date alone when that is 00:00.
        Date second = new Date(at(2, 8, 0));
        // The modulo tests whether the instant is a whole UTC day. At UTC+8, 08:00 local is 00:00
        // UTC, so the pattern drops the time part.
        String until = "UNTIL=" + DateUtil.formatISO8601(second,
                second.getTime() % (24 * 3600000L) == 0 ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss'Z'");

        // The third day only, as the Today list hands over that day: the series ends the day
        // before, the day is a one-off and a new series takes over the day after.
        edit(dayOfSeries(3), "Standup in room 4", 0);
        // Scope 0 in the dialog picks this day only. The server then holds three events: the first
        // series cut short, the one-off and the new series.
        syncedEvents(3);
        assertEquals("Standup in room 4", dayOfSeries(3).content);
        assertEquals("Standup", dayOfSeries(4).content);
        // After sorting, the plain daily rule is the new series, the UNTIL rule is the first
        // series cut short, and the one-off carries a recurrence holding an empty string.
        assertEquals("[Standup [\"RRULE:FREQ=DAILY\"], Standup [\"RRULE:FREQ=DAILY;" + until + "\"],"
                + " Standup in room 4 [\"\"]]", serverSeries().toString());

        // Then the first series as a whole, from its first day.
        edit(dayOfSeries(1), "Daily standup", 1);
        // Scope 1 edits the whole series. The edit may be sent after the screen finishes, so
        // services are run on every pass until the first sorted server event shows the new title.
        waitUntil("the series edit on the server", () -> {
            runStartedServices();
            return serverSeries().get(0).startsWith("Daily standup");
        });
        syncedEvents(3);
        assertEquals("Daily standup", dayOfSeries(2).content);
        // The series edit keeps the earlier UNTIL, so only days up to it take the new title.
        assertEquals("Daily standup [\"RRULE:FREQ=DAILY;" + until + "\"]", serverSeries().get(0));
    }

    @Test
    public void pickedTimesAndReminderOutlastARotation() {
        ActivityController<AddEventActivity> controller = Robolectric.buildActivity(AddEventActivity.class,
                new Intent(MainApp.CONTEXT, AddEventActivity.class)).setup();
        AddEventActivity add = controller.get();
        AddItemFragment form = (AddItemFragment) add.getSupportFragmentManager().findFragmentByTag(AddItemFragment.TAG);
        pickTomorrowTenToHalfPastEleven(add, form);
        click(add, R.id.layout_alert);
        choose(5); // 1 hour before
        String shown = shownTimes(add);

        // recreate goes through saving and restoring instance state, so the form must bring back
        // the picked values.
        add = controller.recreate().get();
        assertEquals(shown, shownTimes(add));

        // An all-day item on a picked day, likewise.
        controller = Robolectric.buildActivity(AddEventActivity.class, new Intent(MainApp.CONTEXT, AddEventActivity.class)).setup();
        add = controller.get();
        form = (AddItemFragment) add.getSupportFragmentManager().findFragmentByTag(AddItemFragment.TAG);
        click(add, R.id.layout_all_day);
        // For an all-day item the start field leads only to a date pick, with no time.
        click(add, R.id.layout_time_start);
        pickDate(add, form, day(3));
        shown = shownTimes(add);
        add = controller.recreate().get();
        assertEquals(shown, shownTimes(add));
    }

    /** The times and reminder that the form (as the screen finds it by its tag) shows. */
    private static void pickTomorrowTenToHalfPastEleven(AddEventActivity add, AddItemFragment form) {
        // The form fragment is the listener the date and time dialogs report to, so the pick is
        // handed straight to it.
        click(add, R.id.layout_time_start);
        pickDate(add, form, day(1));
        pickTime(add, form, 10, 0);
        click(add, R.id.layout_time_end);
        pickDate(add, form, day(1));
        pickTime(add, form, 11, 30);
    }

    private static String shownTimes(AddEventActivity add) {
        View form = add.getSupportFragmentManager().findFragmentByTag(AddItemFragment.TAG).getView();
        return text(form, R.id.start_date) + " " + text(form, R.id.start_time) + " - "
                + text(form, R.id.end_date) + " " + text(form, R.id.end_time) + ", " + text(form, R.id.tv_alert);
    }

    private static CharSequence text(View view, int id) {
        TextView text = (TextView) view.findViewById(id);
        // Hidden fields count as empty, so the hidden time fields of an all-day form drop out of
        // the comparison.
        return text.getVisibility() == View.VISIBLE ? text.getText() : "";
    }

    private void edit(Card day, String title, int scope) {
        // arg_origin carries the day's card and puts the screen into edit mode, which the title
        // check confirms.
        AddEventActivity add = open(new Intent().putExtra("arg_origin", day));
        assertEquals(add.getString(R.string.edit_event),
                ((Toolbar) add.findViewById(R.id.toolbar)).getTitle().toString());
        type(add, R.id.title, title);
        tapMenu(add, R.id.menu_add);
        // Saving an edit of a recurring card asks for a scope, and the screen must finish right
        // after the choice.
        choose(scope);
        assertTrue(add.isFinishing());
    }

    /** The card of that day, as the Today list finds it. */
    private Card dayOfSeries(int days) {
        // Joins recurring occurrences and plain cards for that day, and requires exactly one.
        List<Card> found = cards.queryRecurrentEventForInterval(day(days), day(days));
        found.addAll(cards.queryForInterval(day(days), day(days)));
        assertEquals(1, found.size());
        return found.get(0);
    }

    /** Each event on the server as its content and its rules, sorted. */
    private List<String> serverSeries() {
        List<String> series = new ArrayList<String>();
        for (JsonObject event : server.events("ann@example.com")) {
            series.add(event.get("content").getAsString() + " " + event.getAsJsonArray("recurrence"));
        }
        // Sorting gives a fixed order whatever order the server lists events in.
        Collections.sort(series);
        return series;
    }

    /**
     * Runs the services the app starts until a reminder alarm is set at that time. Waited for
     * before the sync: its end resets the alarms while the synced card takes the local one's place.
     */
    private static void reminded(long time) {
        waitUntil("the reminder", () -> {
            runStartedServices();
            // Alarm times are compared in whole epoch minutes, so seconds do not matter.
            return alarmMinutes().contains(time / 60000);
        });
    }

    /** Runs the services the app starts until the server holds that many events, all synced. */
    private void syncedEvents(int count) {
        waitUntil(count + " events on the server", () -> {
            runStartedServices();
            // Both conditions must hold, so a server copy whose local card is still marked as
            // changed does not count.
            return server.events("ann@example.com").size() == count && cards.queryOfflineChange().isEmpty();
        });
        // One more run after the condition holds, so work started on the last pass also runs
        // before the test goes on.
        runStartedServices();
    }

    private static String describe(Card card) {
        List<String> invitees = new ArrayList<String>();
        for (Contact contact : card.invitees) {
            invitees.add(contact.emails.toString());
        }
        return card.content + " " + card.syncStatus + " " + card._cid + " " + card.refer + " "
                + card.startAt.getTime() / 60000 + "-" + card.endAt.getTime() / 60000 + " " + card.iReminder + " "
                + card.recurrence + " " + card.location + " " + String.join(" ", invitees);
    }

    private static AddEventActivity open(Intent intent) {
        // setClass points the given intent at this screen, so a test supplies only the extras.
        return Robolectric.buildActivity(AddEventActivity.class,
                intent.setClass(MainApp.CONTEXT, AddEventActivity.class)).setup().get();
    }

    private static boolean saveItemEnabled(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_add).isEnabled();
    }

    private static void save(AddEventActivity add) {
        tapMenu(add, R.id.menu_add);
        // The save item only starts storing the card, so the test waits until the screen is
        // finishing.
        waitUntil("the item stored", add::isFinishing);
    }

    /** Types the address into the invite screen and adds it; the screen then finishes. */
    private static Activity invite(Intent started, String email) {
        InviteActivity invite = Robolectric.buildActivity(InviteActivity.class, started).setup().get();
        type(invite, R.id.recipientEditTextView, email);
        click(invite, R.id.add);
        return invite;
    }

    private static Intent startedForResult(Activity activity) {
        // The started entry is taken off Robolectric's queue, and its intent is parcelled as it
        // would be delivered.
        return delivered(shadowOf(activity).getNextStartedActivityForResult().intent);
    }

    private static void returnResult(Activity caller, Intent started, Activity callee) {
        assertTrue(callee.isFinishing());
        Intent data = shadowOf(callee).getResultIntent();
        // The result data is parcelled as well; null data is passed on as null.
        shadowOf(caller).receiveResult(started, shadowOf(callee).getResultCode(), data == null ? null : delivered(data));
        waitUntil("the result", () -> true);
    }

    /** The minutes (from the epoch) of the card alarms set. */
    private static List<Long> alarmMinutes() {
        AlarmManager alarms = (AlarmManager) MainApp.CONTEXT.getSystemService(Context.ALARM_SERVICE);
        List<Long> minutes = new ArrayList<Long>();
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // triggerAtTime is in epoch milliseconds, divided down to minutes to match reminded.
            minutes.add(alarm.triggerAtTime / 60000);
        }
        return minutes;
    }
}
