package com.lanvaza.today.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.sleepbot.datetimepicker.time.TimePickerDialog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanvaza.client.model.Card;
import com.lanvaza.client.model.Contact;
import com.lanvaza.data.CardDataHelper;
import com.lanvaza.today.AppTestBase;
import com.lanvaza.today.MainApp;
import com.lanvaza.today.R;
import com.lanvaza.today.fragment.AddItemFragment;
import com.lanvaza.today.reciever.AlarmReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AddEventActivityTest extends AppTestBase {

    private final CardDataHelper cards = new CardDataHelper(MainApp.CONTEXT);

    @Test
    public void newItemsAreStoredSyncedAndReminded() throws Exception {
        signUpAndSync("ann@example.com");
        String cid = MainApp.PREF_UTIL.getString("reminder_calendar_id");
        Calendar tomorrow = day(1);

        // From a contact's page: a timed, weekly item with Bob already invited.
        Contact bob = new Contact();
        bob.fn = "Bob";
        bob.emails.add("bob@example.com");
        AddEventActivity add = open(new Intent().putExtra("arg_default_INVITEE", bob));
        type(add, R.id.title, "Planning");
        click(add, R.id.layout_time_start);
        pick(add, tomorrow, 10, 0);
        click(add, R.id.layout_time_end);
        pick(add, tomorrow, 11, 30);
        click(add, R.id.tv_show_more);
        click(add, R.id.layout_alert);
        choose(5); // 1 hour before
        click(add, R.id.layout_repeat);
        choose(2); // every week

        click(add, R.id.et_location);
        Intent started = startedForResult(add);
        AddLocationActivity location = Robolectric.buildActivity(AddLocationActivity.class, started).setup().get();
        type(location, R.id.et_input_location, "Room 4");
        shadowOf(location).clickMenuItem(R.id.action_done);
        returnResult(add, started, location);

        // Bob is there, so the invitee row opens the attendee list, which invites Carol.
        click(add, R.id.layout_attendee);
        started = startedForResult(add);
        assertEquals(CurrentAttendeeActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<CurrentAttendeeActivity> controller = Robolectric.buildActivity(CurrentAttendeeActivity.class, started);
        shadowOf(controller.get()).setCallingActivity(add.getComponentName());
        CurrentAttendeeActivity attendees = controller.setup().get();
        click(attendees, R.id.invite_more);
        Intent inviteIntent = startedForResult(attendees);
        returnResult(attendees, inviteIntent, invite(inviteIntent, "carol@example.com"));
        attendees.finish();
        returnResult(add, started, attendees);
        save(add);

        Card planning = cards.queryOfflineChange().get(0);
        assertEquals(2, planning.syncStatus);
        assertEquals(cid, planning._cid);
        assertEquals("reminder", planning.refer);
        assertEquals(at(tomorrow, 10, 0), minute(planning.startAt));
        assertEquals(at(tomorrow, 11, 30), minute(planning.endAt));
        assertEquals(60, planning.iReminder);
        assertEquals(Arrays.asList("RRULE:FREQ=WEEKLY"), planning.recurrence);
        assertEquals("Room 4", planning.location);
        assertEquals(Arrays.asList("bob@example.com", "carol@example.com"), emails(planning.invitees));
        // The services it started push it to the server and set its reminder an hour before.
        syncedEvents(1);
        JsonObject sent = server.events("ann@example.com").get(0);
        assertEquals("Planning", sent.get("content").getAsString());
        assertEquals(cid, sent.get("_cid").getAsString());
        assertEquals("Room 4", sent.get("location").getAsString());
        assertEquals("RRULE:FREQ=WEEKLY", sent.getAsJsonArray("recurrence").get(0).getAsString());
        assertEquals(2, sent.getAsJsonArray("invitees").size());
        waitUntil("the reminder", () -> alarmTimes().contains(at(tomorrow, 9, 0)));

        // For a day picked on the Today list: an all-day item; Dave is invited from scratch.
        Calendar later = day(2);
        add = open(new Intent().putExtra("arg_start_date", later.getTime()));
        type(add, R.id.title, "Trip");
        click(add, R.id.layout_all_day);
        click(add, R.id.layout_alert);
        choose(1); // 1 day before at 8:00
        click(add, R.id.layout_attendee);
        started = startedForResult(add);
        assertEquals(InviteActivity.class.getName(), started.getComponent().getClassName());
        returnResult(add, started, invite(started, "dave@example.com"));
        save(add);

        Card trip = cards.queryOfflineChange().get(0);
        assertEquals("Trip", trip.content);
        assertTrue(trip.isAllDay());
        assertEquals(at(later, 0, 0), minute(trip.startAt));
        assertEquals(960, trip.iReminder);
        assertEquals(Arrays.asList("dave@example.com"), emails(trip.invitees));
        syncedEvents(2);
        waitUntil("the reminder", () -> alarmTimes().contains(at(tomorrow, 8, 0)));
    }

    /** Runs the services the app starts until the server holds that many events, all synced. */
    private void syncedEvents(int count) {
        waitUntil(count + " events on the server", () -> {
            runStartedServices();
            return server.events("ann@example.com").size() == count && cards.queryOfflineChange().isEmpty();
        });
        runStartedServices();
    }

    @Test
    public void anEmptyTitleIsRefused() {
        AddEventActivity add = open(new Intent());
        assertFalse(saveItem(add).isEnabled());
        type(add, R.id.title, "Call Bob");
        assertTrue(saveItem(add).isEnabled());
        type(add, R.id.title, "");
        assertFalse(saveItem(add).isEnabled());
        tapSave(add);

        // Content handed over (a voice result) enables saving until the title is cleared.
        add = open(new Intent().putExtra("arg_content", "Call Carol"));
        assertEquals("Call Carol", ((EditText) add.findViewById(R.id.title)).getText().toString());
        assertTrue(saveItem(add).isEnabled());
        type(add, R.id.title, "");
        assertFalse(saveItem(add).isEnabled());
        tapSave(add);
        assertFalse(add.isFinishing());
        assertTrue(cards.queryOfflineChange().isEmpty());
    }

    @Test
    public void editingARecurringCardChangesOneInstanceOrTheSeries() throws Exception {
        signUpAndSync("ann@example.com");
        AddEventActivity add = open(new Intent().putExtra("arg_start_date", day(1).getTime()));
        type(add, R.id.title, "Standup");
        click(add, R.id.tv_show_more);
        click(add, R.id.layout_repeat);
        choose(1); // every day
        save(add);
        syncedEvents(1);

        // The third day only, as the Today list hands over that day's instance: the series ends
        // the day before, the day is a one-off and a new series takes over the day after.
        edit(instanceOn(day(3)), "Standup in room 4", 0);
        syncedEvents(3);
        assertEquals("Standup in room 4", instanceOn(day(3)).content);
        assertEquals("Standup", instanceOn(day(4)).content);
        assertEquals(Arrays.asList("Standup [\"RRULE:FREQ=DAILY\"]",
                "Standup [\"RRULE:FREQ=DAILY;UNTIL=" + until(day(2)) + "\"]", "Standup in room 4 [\"\"]"), serverSeries());

        // Then the first series as a whole, from its first day.
        edit(instanceOn(day(1)), "Daily standup", 1);
        syncedEvents(3);
        assertEquals("Daily standup", instanceOn(day(2)).content);
        assertEquals("Daily standup [\"RRULE:FREQ=DAILY;UNTIL=" + until(day(2)) + "\"]", serverSeries().get(0));
    }

    /** Each event on the server as its content and its rules, sorted. */
    private List<String> serverSeries() {
        List<String> series = new ArrayList<String>();
        for (JsonObject event : server.events("ann@example.com")) {
            series.add(event.get("content").getAsString() + " " + event.getAsJsonArray("recurrence"));
        }
        Collections.sort(series);
        return series;
    }

    /** The UNTIL of a series whose last occurrence is that day at 08:00. */
    private static String until(Calendar day) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar time = (Calendar) day.clone();
        time.set(Calendar.HOUR_OF_DAY, 8);
        time.set(Calendar.MINUTE, 0);
        time.set(Calendar.SECOND, 0);
        return format.format(time.getTime());
    }

    private void edit(Card instance, String title, int scope) {
        AddEventActivity add = open(new Intent().putExtra("arg_origin", instance));
        type(add, R.id.title, title);
        tapSave(add);
        choose(scope);
        assertTrue(add.isFinishing());
    }

    private Card instanceOn(Calendar day) {
        List<Card> instances = cards.queryRecurrentEventForInterval(day, day);
        instances.addAll(cards.queryForInterval(day, day));
        assertEquals(1, instances.size());
        return instances.get(0);
    }

    private static AddEventActivity open(Intent intent) {
        return Robolectric.buildActivity(AddEventActivity.class,
                intent.setClass(MainApp.CONTEXT, AddEventActivity.class)).setup().get();
    }

    private static AddItemFragment form(AddEventActivity add) {
        return (AddItemFragment) add.getSupportFragmentManager().findFragmentByTag(AddItemFragment.TAG);
    }

    /**
     * Picks the day in the date dialog on screen, then the time in the time dialog that follows,
     * as the dialogs do: each closes and hands its value to the form.
     */
    private static void pick(AddEventActivity add, Calendar day, int hour, int minute) {
        DatePickerDialog datePicker = shown(add, DatePickerDialog.class);
        datePicker.dismiss();
        form(add).onDateSet(datePicker, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        waitUntil("the time dialog", () -> true);
        shown(add, TimePickerDialog.class).dismiss();
        form(add).onTimeSet(null, hour, minute);
        waitUntil("the time", () -> true);
    }

    private static <T extends Fragment> T shown(AddEventActivity add, Class<T> type) {
        for (Fragment fragment : add.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isAdded()) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " on screen");
    }

    private static Toolbar toolbar(Activity activity) {
        return (Toolbar) activity.findViewById(R.id.toolbar);
    }

    private static MenuItem saveItem(Activity activity) {
        return toolbar(activity).getMenu().findItem(R.id.menu_add);
    }

    /** Taps the save item of the toolbar, which a disabled item ignores. */
    private static void tapSave(AddEventActivity add) {
        toolbar(add).getMenu().performIdentifierAction(R.id.menu_add, 0);
        waitUntil("the tap", () -> true);
    }

    private static void save(AddEventActivity add) {
        tapSave(add);
        waitUntil("the item stored", add::isFinishing);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
        waitUntil("the click", () -> true);
    }

    /** Picks an item of the single-choice dialog on screen and confirms it. */
    private static void choose(int index) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
        list.performItemClick(null, index, index);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitUntil("the choice", () -> true);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Types the address into the invite screen and adds it; the screen then finishes. */
    private static Activity invite(Intent started, String email) {
        InviteActivity invite = Robolectric.buildActivity(InviteActivity.class, started).setup().get();
        type(invite, R.id.recipientEditTextView, email);
        click(invite, R.id.add);
        return invite;
    }

    /** The intent of the screen the activity started for a result, as the system hands it on. */
    private static Intent startedForResult(Activity activity) {
        return delivered(shadowOf(activity).getNextStartedActivityForResult().intent);
    }

    private static void returnResult(Activity caller, Intent started, Activity callee) {
        assertTrue(callee.isFinishing());
        Intent data = shadowOf(callee).getResultIntent();
        shadowOf(caller).receiveResult(started, shadowOf(callee).getResultCode(), data == null ? null : delivered(data));
        waitUntil("the result", () -> true);
    }

    /**
     * The intent as it reaches the other screen: written to a parcel and read back, so the two
     * screens share no objects.
     */
    private static Intent delivered(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    /** The minutes of the card alarms set. */
    private static Set<Long> alarmTimes() {
        AlarmManager alarms = (AlarmManager) MainApp.CONTEXT.getSystemService(Context.ALARM_SERVICE);
        Set<Long> times = new HashSet<Long>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (alarm.operation != null && AlarmReceiver.ACTION_ALARM_NOTIFICATION.equals(
                    shadowOf(alarm.operation).getSavedIntent().getAction())) {
                times.add(alarm.triggerAtTime / 60000);
            }
        }
        return times;
    }

    private static Calendar day(int offset) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, offset);
        return day;
    }

    /** The minute of that day at that time, counted from the epoch; the form keeps no seconds. */
    private static long at(Calendar day, int hour, int minute) {
        Calendar time = (Calendar) day.clone();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        return minute(time.getTime());
    }

    private static long minute(Date date) {
        return date.getTime() / 60000;
    }

    private static List<String> emails(List<Contact> contacts) {
        List<String> emails = new ArrayList<String>();
        for (Contact contact : contacts) {
            emails.addAll(contact.emails);
        }
        return emails;
    }
}
